/*
 * Spawns two Linux sessions over StandInRuntime and checks that TerminalSessionManager starts
 * TerminalService. The service's foreground hub counts the sessions and lists them by title in
 * spawn order. Once every session is closed, the manager asks the service to stop. Sessions stay
 * in the manager object, so @After closes any that are left.
 */
package app.zendanix.terminal

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.zendanix.R
import app.zendanix.stubs.StandInRuntime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TerminalServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun closeSessions() {
        TerminalSessionManager.sessions.value.forEach { TerminalSessionManager.close(it.id) }
    }

    /**
     * Collects hub row labels depth first from the inflated expanded view.
     */
    private fun labels(view: View): List<String> = when {
        view is TextView && view.id == R.id.hub_row_label -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { labels(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun sessionsStartTheServiceWhichPostsTheHubListingThem() {
        StandInRuntime.installReady(app)
        val binds = TerminalSessionManager.prepareLinuxSession(app)
        TerminalSessionManager.spawnLinuxSession(app, listOf("/bin/sh"), "Debian", binds, SpawnOrigin.LinuxShell)
        TerminalSessionManager.spawnLinuxSession(app, listOf("/bin/sh"), "Install Codex", binds, SpawnOrigin.CommandApp("codex"))

        // The start Intent the manager sent is taken from the shadow and given to a service built
        // by Robolectric, since nothing runs the service on its own here.
        val start = shadowOf(app).nextStartedService
        assertEquals(TerminalService::class.java.name, start.component?.className)
        val service = Robolectric.buildService(TerminalService::class.java, start).create().startCommand(0, 1).get()
        val hub = shadowOf(service).lastForegroundNotification
        assertEquals("2 terminals running", hub.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Debian", "Install Codex"), labels(hub.bigContentView.apply(app, FrameLayout(app))))

        // With no live session left the service is told to stop.
        TerminalSessionManager.sessions.value.forEach { TerminalSessionManager.close(it.id) }
        var stopped: Intent? = null
        val end = System.currentTimeMillis() + 10_000
        // The stop request can come after close returns, so the loop runs main-thread work and
        // checks every 20 ms for up to 10 s; if none arrives, null fails the assertion.
        while (stopped == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            stopped = shadowOf(app).nextStoppedService
            Thread.sleep(20)
        }
        assertEquals(TerminalService::class.java.name, stopped?.component?.className)
    }
}
