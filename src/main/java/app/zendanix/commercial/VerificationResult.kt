package app.zendanix.commercial

/**
 * The outcome of verifying a license token.
 *
 * A small closed hierarchy rather than a `Boolean`, so a caller can tell
 * which check a token failed (see [Reason]) instead of only whether it
 * passed.
 */
sealed interface VerificationResult {
    /** The token passed every check; [claims] are its decoded entitlement claims. */
    data class Verified(val claims: EntitlementClaims) : VerificationResult

    /** The token failed verification for the given [reason]. */
    data class Rejected(val reason: Reason) : VerificationResult

    /**
     * Each constant names one check a token can fail, and a Rejected result carries exactly one of
     * them. Adding a constant makes every exhaustive `when` expression over Reason stop compiling
     * until it handles the new case.
     */
    enum class Reason {
        /** The token string could not be parsed. */
        MALFORMED,

        /** The token's key id doesn't match any known verification key. */
        UNKNOWN_KEY,

        /** The token's header was not acceptable. */
        BAD_HEADER,

        /** The token's signature didn't verify. */
        BAD_SIGNATURE,

        /** A trial-related claim was missing. */
        TRIAL_CLAIM_MISSING,

        /** The claims use a schema this build doesn't support. */
        UNSUPPORTED_SCHEMA,

        /** The token has expired. */
        EXPIRED,

        /** The token's trial period has run out. */
        TRIAL_EXPIRED,

        /** The token was issued for a different product. */
        WRONG_PRODUCT,

        /** The token's revision is older than the minimum this build accepts. */
        REV_ROLLBACK,

        /** The token has been revoked. */
        REVOKED,
    }
}
