package app.zendanix.commercial

import java.util.Base64

/**
 * Build-embedded keys trusted to verify entitlement tokens, keyed by `kid`.
 * A token whose `kid` is not in [KEYS] is not trusted.
 */
internal object TrustedEntitlementKeys {

    /** Base64url-encoded key bytes trusted under [CURRENT_KID]. */
    private const val PLACEHOLDER_KEY_B64URL = "SUI0rhkSCUecDMtBRHUAMLba9PvnluDW99dVTWcIq-8"

    /** The `kid` of the currently trusted key. */
    const val CURRENT_KID = "enti-e5b2b5a6"

    /** `kid -> raw key bytes`. */
    val KEYS: Map<String, ByteArray> = mapOf(
        CURRENT_KID to decodeB64Url(PLACEHOLDER_KEY_B64URL),
    )

    /**
     * URL-safe alphabet with optional padding; invalid input throws IllegalArgumentException while
     * KEYS is built, failing the object's initialization.
     */
    private fun decodeB64Url(b64url: String): ByteArray {
        return Base64.getUrlDecoder().decode(b64url)
    }
}
