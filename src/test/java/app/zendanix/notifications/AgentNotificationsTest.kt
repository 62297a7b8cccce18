/*
 * Runs the whole app UI in a Compose rule over StandInRuntime. Before each test, notification
 * permission is granted and the default Alerts are set. Signals reach NotificationCoordinator
 * either as lines appended to a launch record's ".signal" file or from an agent installed by
 * StandInAgents in a live session. Tests then read posted alerts, the TerminalService hub
 * notification and session screens. TerminalSessionManager holds sessions across tests, so each
 * test closes them afterwards.
 */
package app.zendanix.notifications

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.zendanix.R
import app.zendanix.SettingsViewModel
import app.zendanix.TerminalViewModel
import app.zendanix.ZendaNixRoot
import app.zendanix.runtime.RuntimeManager
import app.zendanix.stubs.StandInAgents
import app.zendanix.stubs.StandInRuntime
import app.zendanix.terminal.SpawnOrigin
import app.zendanix.terminal.TerminalService
import app.zendanix.terminal.TerminalSessionManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Agent notifications behind the gate: the Settings page, hook signals, alerts, reply and mark read. */
@RunWith(RobolectricTestRunner::class)
class AgentNotificationsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Only notifications on the coordinator's channel count, so other notifications the app posts
     * are not taken for alerts.
     */
    private val alerts get() = shadowOf(manager).allNotifications.filter { it.channelId == NotificationCoordinator.CHANNEL_ID }

    @Before
    fun ready() {
        StandInRuntime.installReady(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationSettings.overrideForTesting(NotificationSettings.Alerts())
    }

    @After
    fun closeSessions() = TerminalSessionManager.sessions.value.forEach { TerminalSessionManager.close(it.id) }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Each pass runs queued main-thread work, moves Compose on one frame and sleeps 50 ms to
        // let work on other threads land; check fails the test after 15 s.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in 15 s" }
            shadowOf(Looper.getMainLooper()).idle()
            rule.mainClock.advanceTimeByFrame()
            Thread.sleep(50)
        }
        rule.waitForIdle()
    }

    private fun root(vm: TerminalViewModel) = rule.setContent { ZendaNixRoot(vm, SettingsViewModel(app), 28, null) {} }

    /**
     * Walks an inflated RemoteViews tree depth first, collecting the text of every TextView with
     * the given id in layout order.
     */
    private fun texts(view: View, id: Int): List<String> = when {
        view is TextView && view.id == id -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), id) }
        else -> emptyList()
    }

    @Test
    fun agentPageInstallsAndRemovesHooksAndSendsATestAlert() {
        val home = File(RuntimeManager.storage(app).rootfsDir, "root")
        val zcode = File(home, ".zcode/cli/config.json").apply {
            parentFile!!.mkdirs()
            // The ZCode config starts with the user's own Stop hook, so removal can be checked to
            // keep it.
            writeText("""{"hooks": {"events": {"Stop": [{"hooks": [{"type": "command", "command": "my-own-hook"}]}]}}}""")
        }
        val vm = TerminalViewModel(app)
        root(vm)
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Agent notifications").performScrollTo().performClick()
        // Each pass clicks the first remaining Install; that row then shows Remove, so the Remove
        // count reaches 1, 2 and 3 in turn.
        repeat(3) {
            rule.onAllNodesWithText("Install")[0].performScrollTo().performClick()
            until { rule.onAllNodesWithText("Remove").fetchSemanticsNodes().size == it + 1 }
        }
        assertTrue(File(home, ".claude/settings.json").readText().contains("/.claude/zendanix/notify.sh"))
        assertTrue(File(home, ".codex/config.toml").readText().contains("/var/lib/zendanix-agent/codex-notify"))
        assertTrue(File(home, ".codex/hooks.json").readText().contains("ps-notify permission"))
        val installed = zcode.readText()
        assertTrue(installed, installed.contains("ps-notify turn") && installed.contains("ps-notify permission"))
        // Install also puts an executable ps-notify into the guest filesystem, which the installed
        // hook commands call.
        assertTrue(File(RuntimeManager.storage(app).rootfsDir, "var/lib/zendanix-agent/ps-notify").canExecute())

        // Removing ZCode's package leaves the user's own hook.
        rule.onAllNodesWithText("Remove")[2].performScrollTo().performClick()
        until { rule.onAllNodesWithText("Remove").fetchSemanticsNodes().size == 2 }
        assertTrue(zcode.readText().contains("my-own-hook"))
        assertFalse(zcode.readText().contains("ps-notify"))

        rule.onNodeWithText("Send a test alert").performScrollTo().performClick()
        // With no session open the test alert is refused; the later single() shows nothing was
        // posted then.
        rule.onNodeWithText("Open a terminal first — alerts belong to a terminal.").assertExists()
        TerminalSessionManager.spawnLinuxSession(app, listOf("/bin/sh"), "Debian", emptyList(), SpawnOrigin.LinuxShell)
        rule.onNodeWithText("Send a test alert").performClick()
        rule.onNodeWithText("Sent. Pull down the shade to see it.").assertExists()
        assertEquals("Debian", alerts.single().extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE).toString())
    }

    @Test
    fun hookSignalsAlertUnlessOffOrViewedAndReplyTypesIntoTheSession() {
        val vm = TerminalViewModel(app)
        // prepareLaunchChannel gives the launch record's host path; this session's signals are
        // read from that path plus ".signal".
        val record = runBlocking { vm.prepareLaunchChannel("zcode") }!!.hostPath!!
        val entry = TerminalSessionManager.spawnLinuxSession(
            app, listOf("/bin/sh"), "ZCode", emptyList(), SpawnOrigin.CommandApp("zcode"), launchRecordPath = record,
        )
        root(vm)
        // What ps-notify appends for the session whose launch record it finds.
        fun signal(line: String, phase: SessionHubModel.Phase) {
            File("$record.signal").appendText("$line\n")
            // A line is a kind word then a message; it counts as handled once the session's hub
            // phase matches and the coordinator has deleted the file.
            until { NotificationCoordinator.hubFacts[entry.id]?.phase == phase && !File("$record.signal").exists() }
        }

        // The turn toggle off: no alert.
        NotificationSettings.overrideForTesting(NotificationSettings.Alerts(turn = false))
        signal("turn Finished responding", SessionHubModel.Phase.TURN_DONE)
        assertTrue(alerts.isEmpty())
        NotificationSettings.overrideForTesting(NotificationSettings.Alerts())

        // Quiet while looking at that session.
        rule.onNodeWithText("Terminal").performClick()
        // Opening the Terminal tab marks this session as viewed, which mutes its alerts.
        until { NotificationCoordinator.viewedSessionId == entry.id }
        signal("permission May I run make?", SessionHubModel.Phase.NEEDS_PERMISSION)
        assertTrue(alerts.isEmpty())

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        until { NotificationCoordinator.viewedSessionId == null }
        // Appended directly, because the wait here is for the alert rather than the phase.
        File("$record.signal").appendText("permission May I run rm?\n")
        until { alerts.size == 1 }
        rule.onNodeWithText("ZCode · requesting permission").assertExists()
        val alert = alerts.single()
        assertEquals(listOf("Reply", "Mark read"), alert.actions.map { it.title.toString() })

        // The hub's row shows the agent's phase.
        val service = Robolectric.buildService(TerminalService::class.java).create().startCommand(0, 1).get()
        // Starting the service builds the hub notification; its expanded RemoteViews are inflated
        // into a FrameLayout so the row texts can be read.
        val hub = shadowOf(service).lastForegroundNotification.bigContentView.apply(app, FrameLayout(app))
        assertEquals(listOf("ZCode · requesting permission"), texts(hub, R.id.hub_row_line))

        // The inline reply is typed into the session; mark read dismisses the alert.
        val reply = shadowOf(alert.actions[0].actionIntent).savedIntent
        RemoteInput.addResultsToIntent(
            alert.actions[0].remoteInputs,
            reply,
            Bundle().apply { putCharSequence(NotificationActionReceiver.KEY_REPLY, "echo reply-$((6*7))") },
        )
        NotificationActionReceiver().onReceive(app, reply)
        // Only the shell's expansion of $((6*7)) gives reply-42; the echoed command line shows the
        // unexpanded text, so this proves the reply was run.
        until { entry.terminal.emulator.screen.getSelectedText(0, 0, 80, 23).contains("reply-42") }
        NotificationActionReceiver().onReceive(app, shadowOf(alert.actions[1].actionIntent).savedIntent)
        // Mark read cancels the alert.
        assertTrue(alerts.isEmpty())
    }

    @Test
    fun standInAgentFromItsHomeTileAlertsOnTurnEndAndPermission() {
        val rootfs = RuntimeManager.storage(app).rootfsDir
        StandInAgents.install(rootfs)
        File(rootfs, "root/.zcode/cli/config.json").apply { parentFile!!.mkdirs(); writeText("{}") }
        // The installer reads package files from the app's assets; ok must hold before the tile is
        // used.
        assertTrue(AgentNotificationPackages(rootfs) { app.assets.open(it).readBytes() }.install("zcode").ok)
        val vm = TerminalViewModel(app)
        root(vm)
        // Tapping the ZCode tile on Home opens a session whose agent prints its ready line once
        // up.
        rule.onNodeWithText("ZCode").performScrollTo().performClick()
        until { vm.sessions.value.isNotEmpty() }
        val entry = TerminalSessionManager.sessions.value.single()
        fun screen() = entry.terminal.emulator.screen.getSelectedText(0, 0, 80, 23)
        until { screen().contains("zcode (stand-in) ready") }
        // Leaving the terminal clears the viewed session, so the signals that follow alert.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        until { NotificationCoordinator.viewedSessionId == null }

        fun messages() = alerts.single().extras.getParcelableArray(Notification.EXTRA_MESSAGES)!!.size
        TerminalSessionManager.sendLine(entry.id, "fix the build")
        until { alerts.size == 1 && NotificationCoordinator.hubFacts[entry.id]?.phase == SessionHubModel.Phase.TURN_DONE }
        assertEquals(1, messages())
        TerminalSessionManager.sendLine(entry.id, "ask permission to run make")
        // The permission request joins the same alert as a second message, so single() still
        // holds.
        until { NotificationCoordinator.hubFacts[entry.id]?.phase == SessionHubModel.Phase.NEEDS_PERMISSION && messages() == 2 }
        assertEquals("ZCode", alerts.single().extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE).toString())
    }
}
