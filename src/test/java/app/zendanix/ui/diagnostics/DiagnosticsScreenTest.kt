/*
 * Installs a runtime from a LocalRegistryServer serving the StandInRootfs blob, records one crash
 * through CrashReporter and one low-memory exit record, then opens Diagnostics from the Home
 * notice raised by safeFailure. For the install, the device ABIs are forced to
 * RuntimePin.REQUIRED_ABI. @After restores the ABIs and RuntimePin.spec and closes the server.
 */
package app.zendanix.ui.diagnostics

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.zendanix.SettingsViewModel
import app.zendanix.TerminalViewModel
import app.zendanix.ZendaNixRoot
import app.zendanix.diagnostics.CrashReporter
import app.zendanix.loopUntil
import app.zendanix.runtime.RuntimeDiagnostics
import app.zendanix.runtime.RuntimeManager
import app.zendanix.runtime.RuntimePin
import app.zendanix.runtime.RuntimeState
import app.zendanix.stubs.LocalRegistryServer
import app.zendanix.stubs.StandInRootfs
import app.zendanix.widget.storage.RuntimeFacts
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.util.ReflectionHelpers

/** Home's notice opens Diagnostics: the installed runtime's figures, the last crash, an exit record; Repair installs again. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = LocalRegistryServer()
    /**
     * Saved before the test replaces it by reflection, so later tests see the real list.
     */
    private val abis = Build.SUPPORTED_ABIS

    @After
    fun stop() {
        server.close()
        RuntimeManager.spec = RuntimePin.spec
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", abis)
    }

    private fun until(condition: () -> Boolean) = rule.loopUntil(20, condition)

    @Test
    fun noticeOpensDiagnosticsWithRuntimeCrashExitsAndRepair() {
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf(RuntimePin.REQUIRED_ABI))
        // serveRootfs returns a spec whose URL points at the local server.
        RuntimeManager.spec = server.serveRootfs(StandInRootfs.blob().readBytes())
        runBlocking { RuntimeManager.installNow(app) }
        // CrashReporter installs once per JVM; this app's files folder is new, so it installs again here.
        ReflectionHelpers.setStaticField(CrashReporter::class.java, "installed", false)
        CrashReporter.install(app)
        // Passing an exception straight to the default handler, now CrashReporter's, gives the
        // screen a last crash to show.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("probe crash"))
        val am = app.getSystemService(ActivityManager::class.java)
        shadowOf(am).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName)
                .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setDescription("killed for memory").setTimestamp(1).build(),
        )
        val vm = TerminalViewModel(app)
        vm.safeFailure("Linux did not start")
        rule.setContent { ZendaNixRoot(vm, SettingsViewModel(app), 28, null, onSessionTargetConsumed = {}) }

        rule.onNodeWithText("Diagnostics").performClick()
        // The exit record's reason appears as "low memory"; waiting for it means the screen has
        // loaded its data.
        until { runCatching { rule.onNodeWithText("low memory").assertExists() }.isSuccess }
        rule.onNodeWithText("READY").assertExists()
        // The screen shows the runtime folder's figures as they are now (measured again until they hold still).
        until {
            val facts = RuntimeFacts.collect(RuntimeManager.storage(app))
            // The expected line is rebuilt from a fresh RuntimeFacts.collect on every pass, so it
            // matches once the folder stops changing.
            runCatching { rule.onNodeWithText("${RuntimeDiagnostics.formatBytes(facts.bytes!!)} · ${facts.fileCount} files").assertExists() }.isSuccess
        }
        rule.onNodeWithText("IllegalStateException: probe crash", substring = true).assertExists()
        rule.onNodeWithText("killed for memory").assertExists()

        // The blob's path on the server, as counted in server.requests.
        val blob = RuntimeManager.spec.url.substringAfter(server.url(""))
        rule.onNodeWithText("Repair").performScrollTo().performClick()
        // Two requests means the first install plus the download Repair starts; the state must
        // also return to READY.
        until { server.requests.count { it == blob } == 2 && RuntimeManager.state.value == RuntimeState.READY }
        assertEquals(true, RuntimeManager.storage(app).isInstalled)
    }
}
