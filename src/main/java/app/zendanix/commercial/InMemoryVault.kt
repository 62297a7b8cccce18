package app.zendanix.commercial

/**
 * Process-lifetime [Vault] that hands back plain copies of its input without
 * any encryption. Data kept this way exists only in heap.
 */
class InMemoryVault : Vault {
    /**
     * Hands back a fresh copy, so changing the result never alters the input.
     */
    override fun encrypt(plain: ByteArray): ByteArray = plain.copyOf()

    override fun decrypt(blob: ByteArray): ByteArray = blob.copyOf()
}
