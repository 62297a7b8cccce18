package app.zendanix.commercial

/** Result of a Google Sign-In attempt. */
sealed interface GoogleSignInResult {
    /** Successful Google credential carrying the ID token and raw nonce. */
    data class IdToken(
        val idToken: String,
        val rawNonce: String,
    ) : GoogleSignInResult

    /** The user cancelled sign-in. */
    data object Cancelled : GoogleSignInResult

    /** Google Sign-In failed for a non-cancelled reason. */
    data class Failed(val message: String) : GoogleSignInResult
}
