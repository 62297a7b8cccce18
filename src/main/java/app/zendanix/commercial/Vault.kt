/*
 * Defines a two-way byte transform: encrypt turns plaintext into an opaque blob and decrypt
 * reverses it.
 */
package app.zendanix.commercial

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Encrypts bytes to an opaque blob for storage and decrypts such blobs back.
 */
interface Vault {
    fun encrypt(plain: ByteArray): ByteArray

    /**
     * Makes the listed exceptions checked for Java callers of decrypt; Kotlin callers are not
     * forced to catch them.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * The non-null return type means a failed decryption is reported by throwing, never by
     * returning null.
     */
    fun decrypt(blob: ByteArray): ByteArray
}
