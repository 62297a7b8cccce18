package app.zendanix.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.zendanix.widget.external.CanonicalJson
import com.google.crypto.tink.subtle.Ed25519Sign
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * UpdateManager.check against a release server on 127.0.0.1: a manifest signed by a key the build
 * does not trust is refused; an endpoint with no release (404) is up to date.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var body: ByteArray? = null
    /**
     * Port 0 lets the system pick a free port, which the manager reads back from server.address;
     * the server is declared before manager so it exists and is started when manager is built.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        createContext(UpdateChecker.MANIFEST_PATH) { ex ->
            val b = body
            ex.sendResponseHeaders(if (b == null) 404 else 200, if (b == null) -1 else b.size.toLong())
            b?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    private val manager = UpdateManager(UpdateChecker("http://127.0.0.1:${server.address.port}"))

    @After
    fun stop() = server.stop(0)

    @Test
    fun untrustedSignatureIsRefusedAndNoReleaseIsUpToDate() = runBlocking {
        // Claims the trusted keyId but is signed by this test's own key.
        val manifest = Json.parseToJsonElement(
            """{"schemaVersion":1,"keyId":"rele-cf81f2e3","versionName":"9.0","versionCode":900,
            "minSupportedVersionCode":1,"mandatory":false,"releasedAt":"2026-12-01","notes":"- new",
            "apk":{"sha256":"${"a".repeat(64)}","certificateSha256":"${"b".repeat(64)}","sizeBytes":1024,
            "downloadUrl":"https://127.0.0.1/app.apk","releaseId":7}}""",
        ).jsonObject
        // A new key pair on each run, so no key the build trusts can have signed this manifest.
        val pair = Ed25519Sign.KeyPair.newKeyPair()
        // The signature covers CanonicalJson's bytes of the parsed manifest, not the raw text
        // above, so whitespace in the literal does not affect it.
        val signature = Base64.getEncoder().encodeToString(Ed25519Sign(pair.privateKey).sign(CanonicalJson.canonicalBytes(manifest)))
        // The standard Base64 alphabet has no quote or backslash, so wrapping the signature in
        // quotes yields a valid JSON string element.
        body = JsonObject(mapOf("manifest" to manifest, "signature" to Json.parseToJsonElement("\"$signature\"")))
            .toString().toByteArray()

        val refused = manager.check(app)
        assertEquals(
            UpdateManager.UpdateState.Failed(
                UpdateManager.UpdateError.Verification("manifest signature does not verify under key 'rele-cf81f2e3'"),
            ),
            refused,
        )
        // The same manifest verifies under the key that signed it: only the trust check refused it.
        val own = mapOf("rele-cf81f2e3" to Base64.getUrlEncoder().withoutPadding().encodeToString(pair.publicKey))
        assertTrue(ManifestVerifier.verify(manifest, signature, own) is ManifestVerifier.Result.Verified)

        body = null
        assertEquals(UpdateManager.UpdateState.UpToDate(), manager.check(app))
    }
}
