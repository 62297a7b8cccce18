/*
 * Serves a signed release manifest from a local HttpServer and points UpdateController at it. The
 * controller is trusted with this test's freshly made Ed25519 public key. Each test sets the body
 * to serve, runs the app's check, waits until it leaves Checking, and only then composes the root,
 * so the first composition sees the result. Afterwards the floor store and the controller's state
 * are reset for later tests. The installer test sends status intents straight to MainActivity.
 */
package app.zendanix.update

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.zendanix.MainActivity
import app.zendanix.SettingsViewModel
import app.zendanix.TerminalViewModel
import app.zendanix.ZendaNixRoot
import app.zendanix.loopUntil
import app.zendanix.widget.external.CanonicalJson
import com.google.crypto.tink.subtle.Ed25519Sign
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The app's own check against a release server on 127.0.0.1 trusting a key this test made: a newer
 * build shows Home's banner, its notes and Later; a floor above the installed build forces the
 * update screen. The installer's status intent reaches MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A new key pair for each test instance; only the keyId "test-key" links it to the manifest.
     */
    private val key = Ed25519Sign.KeyPair.newKeyPair()
    private var body: ByteArray? = null
    /**
     * Port 0 lets the system pick a free port, which later code reads from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        createContext(UpdateChecker.MANIFEST_PATH) { ex ->
            val b = body
            // With no body set, it answers 404 with length -1, meaning no body. Otherwise it
            // answers 200 with the exact byte length.
            ex.sendResponseHeaders(if (b == null) 404 else 200, if (b == null) -1 else b.size.toLong())
            b?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }

    private fun until(condition: () -> Boolean) = rule.loopUntil(10, condition)

    /** Serves a release 9.0 (code 900) with [floor], signed by this test's key, and runs the app's check. */
    private fun serve(floor: Int) {
        val manifest = Json.parseToJsonElement(
            """{"schemaVersion":1,"keyId":"test-key","versionName":"9.0","versionCode":900,
            "minSupportedVersionCode":$floor,"mandatory":false,"releasedAt":"2026-12-01","notes":"- Faster start\n- New themes",
            "apk":{"sha256":"${"a".repeat(64)}","certificateSha256":"${"b".repeat(64)}","sizeBytes":1024,
            "downloadUrl":"https://127.0.0.1/app.apk","releaseId":7}}""",
        ).jsonObject
        // The signature covers the canonical bytes of the manifest object alone and is encoded in
        // standard Base64.
        val signature = Base64.getEncoder().encodeToString(Ed25519Sign(key.privateKey).sign(CanonicalJson.canonicalBytes(manifest)))
        body = JsonObject(mapOf("manifest" to manifest, "signature" to JsonPrimitive(signature))).toString().toByteArray()
        // The public key is given in URL-safe Base64 without padding, keyed by the same id the
        // manifest names.
        val keys = mapOf("test-key" to Base64.getUrlEncoder().withoutPadding().encodeToString(key.publicKey))
        UpdateController.init(app, UpdateChecker("http://127.0.0.1:${server.address.port}", keys))
        UpdateController.checkNow(app)
        // The check runs in the background, so composition waits until it has finished.
        until { UpdateController.state.value !is UpdateController.Ui.Checking }
        rule.setContent { ZendaNixRoot(TerminalViewModel(app), SettingsViewModel(app), 28, null, onSessionTargetConsumed = {}) }
    }

    @After
    fun stop() {
        // The floor store (one per process) and the update state go back to how a start finds them,
        // for the tests after this one.
        runBlocking { app.updateFloorStore.edit { it.clear() } }
        // A background check that fails keeps an offer, so the state is set to Idle first; from
        // there the check leaves it Idle, as at start.
        server.stop(0)
        // Initialised without test keys, pointing at the now stopped server.
        UpdateController.init(app, UpdateChecker("http://127.0.0.1:${server.address.port}"))
        @Suppress("UNCHECKED_CAST")
        val state = UpdateController::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(null) as MutableStateFlow<UpdateController.Ui>
        state.value = UpdateController.Ui.Idle
        UpdateController.checkNow(app, userInitiated = false)
        until { UpdateController.state.value == UpdateController.Ui.Idle }
    }

    @Test
    fun newerReleaseShowsBannerNotesAndLater() {
        serve(floor = 1)
        // A background check that fails (the server's answer is not a manifest) keeps the offer showing.
        val prefs = app.getSharedPreferences("zendanix_update_ui", Context.MODE_PRIVATE)
        // Cleared to 0, so the background check's finish can be seen as the value becoming
        // positive.
        prefs.edit().putLong("last_check_ms", 0).commit()
        body = "down".toByteArray()
        UpdateController.checkNow(app, userInitiated = false)
        until { prefs.getLong("last_check_ms", 0) > 0 }
        // The banner still shows after the failed background check, and clicking it opens the
        // notes.
        rule.onNodeWithText("ZendaNix 9.0 is available").performClick()
        rule.onNodeWithText("What's new in 9.0").assertExists()
        rule.onNodeWithText("New themes").assertExists()
        rule.onNodeWithText("Later").performClick()
        rule.onNodeWithText("ZendaNix 9.0 is available").assertDoesNotExist()
        // Later records the offered version code, 900, as dismissed.
        assertEquals(900, UpdateController.dismissedVersionCode.value)
    }

    @Test
    fun floorAboveInstalledForcesUpdateScreen() {
        serve(floor = 100)
        rule.onNodeWithText("Please update ZendaNix").assertExists()
        rule.onNodeWithText("Update to 9.0").assertExists()
        // Back does not leave the forced screen, and Home's Terminal never appears.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Please update ZendaNix").assertExists()
        rule.onNodeWithText("Terminal").assertDoesNotExist()
    }

    @Test
    fun installerStatusStartsConfirmationOrShowsFailure() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending-user-action status carrying a nested intent is expected to make MainActivity
        // start that nested intent.
        val pending = Intent(app, MainActivity::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm)
        val controller = Robolectric.buildActivity(MainActivity::class.java, pending).setup()
        assertEquals(confirm.action, shadowOf(controller.get()).nextStartedActivity.action)

        // A failure status delivered to the running activity turns into a toast. The installer's
        // message is appended to a fixed prefix.
        controller.newIntent(
            Intent(app, MainActivity::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signatures differ"),
        )
        assertEquals("The update was not installed: signatures differ", ShadowToast.getTextOfLatestToast())
    }
}
