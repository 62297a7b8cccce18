// STAND-IN for Google sign-in (the Google Identity / Credential Manager service), which can't be had
// here. It reports that no Google account is available, as that service does on a device with none, so
// LicenseGate.signIn fails with GOOGLE_SIGN_IN_FAILED and the gate stays closed. It never yields a token.
package app.zendanix.commercial

import android.content.Context

class GoogleSignInController {
    /** Runs Google sign-in from [activityContext]; here: no account is available. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun signIn(activityContext: Context): GoogleSignInResult =
        GoogleSignInResult.Failed("No Google account was found on this device.")
}
