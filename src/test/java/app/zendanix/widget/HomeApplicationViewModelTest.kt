/*
 * Drives HomeApplicationViewModel's dock operations and checks that every change lands in the
 * store HomeApplicationRepository keeps. Each step calls the view model, then polls its StateFlows
 * while idling the main looper. Repeated, unknown and over-limit requests must leave the dock
 * unchanged. A second view model built on the same application must read back the stored ids and
 * selection. restoreDefault on one view model must then show up in the other.
 */
package app.zendanix.widget

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.zendanix.widget.external.WidgetInstallStore
import app.zendanix.widget.external.WidgetManifest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The dock's ids and selection go through HomeApplicationRepository and survive a new view model. */
@RunWith(RobolectricTestRunner::class)
class HomeApplicationViewModelTest {
    /**
     * Polls at most 500 times, about 5 s of sleeps plus idle time. Each pass runs pending
     * main-looper work first, so coroutines dispatched to Main can update the flows before cond is
     * checked.
     */
    private fun settle(what: String, cond: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("never reached: $what")
    }

    @Test
    fun dockStoresAppsOrderAndSelection() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val vm = HomeApplicationViewModel(app)
        // Resets the store before the test, because it keeps state left by tests that ran earlier
        // in the same process.
        runBlocking { vm.repository.restoreDefault() } // the dock's store outlives a test class
        // Collectors on the main dispatcher keep both flows subscribed, so their value follows the
        // store while the test polls.
        val ui = CoroutineScope(Dispatchers.Main).launch {
            launch { vm.homeAppIds.collect {} }
            vm.selectedAppId.collect {}
        }
        settle("default") { vm.homeAppIds.value == listOf("todo") }

        vm.add("notes")
        settle("add") { vm.homeAppIds.value == listOf("todo", "notes") }
        // A second add of "notes" must be ignored: the next settle expects it only once.
        vm.add("notes")
        vm.add("ssh")
        settle("add once") { vm.homeAppIds.value == listOf("todo", "notes", "ssh") }
        vm.moveUp("ssh")
        settle("up") { vm.homeAppIds.value == listOf("todo", "ssh", "notes") }
        vm.moveDown("todo")
        settle("down") { vm.homeAppIds.value == listOf("ssh", "todo", "notes") }
        vm.moveUp("ssh") // already first
        vm.remove("todo")
        settle("remove") { vm.homeAppIds.value == listOf("ssh", "notes") }

        // Only a known app is selectable: an installed widget is, an unknown id is not.
        runBlocking { WidgetInstallStore(app).install(WidgetManifest("demo-widget", "Demo", "1.0.0")) }
        settle("installed") { vm.externalApps.value.any { it.spec.id == "demo-widget" } }
        // An unknown id must not become the selection; only the installed widget's id should
        // stick.
        vm.select("nowhere")
        vm.select("demo-widget")
        settle("select") { vm.selectedAppId.value == "demo-widget" }

        val again = HomeApplicationViewModel(app)
        val ui2 = CoroutineScope(Dispatchers.Main).launch { again.homeAppIds.collect {} }
        settle("stored") { again.homeAppIds.value == listOf("ssh", "notes") && again.selectedAppId.value == "demo-widget" }

        // Only a known app is added, and at most 12.
        runBlocking { vm.repository.setHomeAppIds(List(11) { "w$it" }) }
        settle("11") { vm.homeAppIds.value.size == 11 }
        vm.add("nowhere")
        vm.add("todo")
        settle("12th") { "todo" in vm.homeAppIds.value }
        vm.add("storage")
        // A change that must not happen can't be awaited, so this idles for about twenty rounds
        // and then asserts that "storage" was refused as a 13th entry.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(List(11) { "w$it" } + "todo", vm.homeAppIds.value)

        vm.restoreDefault()
        // Checked through the second view model: both read one shared store, so restoring the
        // default clears the selection for it as well.
        settle("restore") { again.homeAppIds.value == listOf("todo") && again.selectedAppId.value == null }
        ui.cancel()
        ui2.cancel()
    }
}
