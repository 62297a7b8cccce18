// STAND-IN (stubs/): the widget catalog host (the catalog, its manifests and plugin JARs), served
// from LocalRegistryServer on 127.0.0.1. Everything it serves is made by the run: a v2 catalog
// whose entries are signed with an Ed25519 publisher key made here, a manifest widget, and a plugin
// JAR compiled here with the JDK's compiler from a small HomePlugin (a Home card that reports one
// background job). One more entry is signed by another key, so the verifier refuses it. A run hands
// [downloader] (this address and [publisherKeys]) to HomeApplicationViewModel.
package app.zendanix.stubs

import app.zendanix.widget.external.CanonicalJson
import app.zendanix.widget.external.WidgetCatalogDownloader
import com.google.crypto.tink.subtle.Ed25519Sign
import java.io.Closeable
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class StandInWidgetCatalog(workDir: File) : Closeable {
    private val server = LocalRegistryServer()
    private val publisher = Ed25519Sign.KeyPair.newKeyPair()

    /** The publisher key the run trusts: kid → base64url public key. */
    val publisherKeys = mapOf(KID to Base64.getUrlEncoder().withoutPadding().encodeToString(publisher.publicKey))

    val catalogUrl: String get() = server.url("/widgets/catalog.json")

    fun downloader() = WidgetCatalogDownloader(catalogUrl, publisherKeys)

    init {
        val jar = pluginJar(workDir)
        server.put("/widgets/notes-card.json", """{"id":"notes-card","name":"Notes card","version":"1.2.0","summary":"A card from a manifest","author":"stand-in"}""".toByteArray())
        server.put("/widgets/demo-card.jar", jar)
        val plugin = """{"className":"$PLUGIN_CLASS","sha256":"${sha256(jar)}"}"""
        val widgets = listOf(
            sign(entry("notes-card", "Notes card", "notes-card.json", null), publisher),
            sign(entry("demo-card", "Demo card", "demo-card.jar", plugin), publisher),
            sign(entry("forged-card", "Forged card", "demo-card.jar", plugin), Ed25519Sign.KeyPair.newKeyPair()),
        )
        server.put("/widgets/catalog.json", """{"formatVersion":2,"sequence":1,"widgets":[${widgets.joinToString(",")}]}""".toByteArray())
    }

    private fun entry(id: String, name: String, file: String, plugin: String?): JsonObject = Json.parseToJsonElement(
        """{"id":"$id","name":"$name","summary":"$name from the stand-in catalog","author":"stand-in","version":"1.2.0",
        "file":"$file",${plugin?.let { "\"plugin\":$it," } ?: ""}"publisher":{"kid":"$KID","keyVersion":1}}""",
    ).jsonObject

    private fun sign(entry: JsonObject, key: Ed25519Sign.KeyPair): String {
        val signature = Ed25519Sign(key.privateKey).sign(CanonicalJson.canonicalBytes(entry))
        return JsonObject(entry + ("signature" to JsonPrimitive(Base64.getEncoder().encodeToString(signature)))).toString()
    }

    /** Compiles [PLUGIN_SOURCE] against this process's class path and packs it as a JAR. */
    private fun pluginJar(workDir: File): ByteArray {
        val src = File(workDir, "plugin-src/demo/DemoCardPlugin.java").apply { parentFile?.mkdirs(); writeText(PLUGIN_SOURCE) }
        val out = File(workDir, "plugin-classes").apply { mkdirs() }
        val rc = ToolProvider.getSystemJavaCompiler()
            .run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", out.path, src.path)
        check(rc == 0) { "the stand-in plugin did not compile" }
        val jar = File(workDir, "demo-card.jar")
        JarOutputStream(jar.outputStream()).use { zip ->
            out.walkTopDown().filter { it.isFile }.forEach { file ->
                zip.putNextEntry(JarEntry(file.relativeTo(out).invariantSeparatorsPath))
                zip.write(file.readBytes())
                zip.closeEntry()
            }
        }
        return jar.readBytes()
    }

    override fun close() = server.close()

    companion object {
        const val KID = "stand-in-publisher"
        const val PLUGIN_CLASS = "demo.DemoCardPlugin"

        private fun sha256(bytes: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private val PLUGIN_SOURCE = """
            package demo;

            import android.content.Context;
            import app.zendanix.jobs.PluginJobs;
            import app.zendanix.widget.HomeApplication;
            import app.zendanix.widget.external.ExternalWidgetApplication;
            import app.zendanix.widget.external.HomePlugin;
            import app.zendanix.widget.external.WidgetManifest;

            public final class DemoCardPlugin implements HomePlugin {
                @Override
                public HomeApplication create(Context context) {
                    long[] job = new long[1];
                    job[0] = PluginJobs.begin(context, "demo-card", "Demo card refresh", null, () -> {
                        PluginJobs.end(context, job[0]);
                        return kotlin.Unit.INSTANCE;
                    });
                    return new ExternalWidgetApplication(new WidgetManifest(
                        "demo-card", "Demo card", "1.2.0", "Drawn by a plugin", "stand-in"));
                }
            }
        """.trimIndent()
    }
}
