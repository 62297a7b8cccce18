package app.zendanix.update

/**
 * Built-in trust anchors for updates.
 */
object TrustedReleaseKeys {
    /**
     * Public keys trusted for manifest signatures, keyed by `keyId`.
     */
    val MANIFEST_KEYS: Map<String, String> =
        mapOf("rele-cf81f2e3" to "uPTloPUaz2V2YdgDm71JLkhcRMuG0SY9UDU-AN1N9cI")

    /**
     * Pinned SHA-256 (lowercase hex) of the APK signing certificate(s)
     * ZendaNix expects.
     */
    val APK_CERT_SHA256_PINS: Set<String> =
        setOf("bcd3c4d04637f1944ace82f974037c04641d423df9fed3306523cbd88c3ab130")
}
