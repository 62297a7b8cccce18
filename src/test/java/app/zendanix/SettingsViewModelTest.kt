/*
 * Checks that settings written through SettingsViewModel are stored and come back in a second
 * instance built on the same Application, and that deleting the active custom theme clears it.
 * Each setter returns a Job, and await pumps the main looper until that Job completes. Reads go
 * through settled, which keeps a collector alive and polls until the expected value shows or 5 s
 * pass. Neither helper fails on timeout, so the assertion that follows is what reports a value
 * that never arrived.
 */
package app.zendanix

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.zendanix.settings.AppTheme
import app.zendanix.settings.CardSize
import app.zendanix.settings.ThemeMode
import app.zendanix.settings.newCustomThemeFrom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Settings written through SettingsViewModel are stored and read back by a new view model. */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun settingsSurviveForANewViewModel() {
        val vm = SettingsViewModel(app)
        await(vm.setTheme(AppTheme.NORD))
        await(vm.setThemeMode(ThemeMode.LIGHT))
        await(vm.setTextScalePercent(400)) // above the 300 % bound: stored clamped
        await(vm.setDefaultFontSize(34))
        await(vm.setIconColumnCount(6))
        await(vm.setCardSize(CardSize.COMPACT))

        // A second instance can only get these values from the store, so a match shows they were
        // saved, not shared in memory.
        val fresh = SettingsViewModel(app)
        assertEquals(AppTheme.NORD, fresh.theme.settled { it == AppTheme.NORD })
        assertEquals(ThemeMode.LIGHT, fresh.themeMode.settled { it == ThemeMode.LIGHT })
        assertEquals(300, fresh.textScalePercent.settled { it == 300 })
        assertEquals(34, fresh.defaultFontSize.settled { it == 34 })
        assertEquals(6, fresh.iconColumnCount.settled { it == 6 })
        assertEquals(CardSize.COMPACT, fresh.cardSize.settled { it == CardSize.COMPACT })
    }

    @Test
    fun deletingTheActiveCustomThemeClearsItAndStartupReadsTheStore() {
        val vm = SettingsViewModel(app)
        val spec = newCustomThemeFrom(AppTheme.DRACULA, "Mine")
        await(vm.saveCustomTheme(spec))
        await(vm.selectCustomTheme(spec.id))
        await(vm.setThemeMode(ThemeMode.DARK))
        // A new process reads the stored appearance in Application.onCreate, before any frame.
        (app as ZendaNixApp).onCreate()
        assertEquals(spec.id, ZendaNixApp.startupCustomTheme?.id)
        // This reads .value without subscribing, so it passes only if a new instance already holds
        // the stored theme when it is built.
        assertEquals(spec.id, SettingsViewModel(app).activeCustomTheme.value?.id)

        await(vm.deleteCustomTheme(spec.id))
        val fresh = SettingsViewModel(app)
        // settled returns after 5 s even when its predicate never held, so the same check is made
        // again on what it returns.
        assertTrue(fresh.customThemes.settled { list -> list.none { it.id == spec.id } }.none { it.id == spec.id })
        assertNull(fresh.activeCustomTheme.settled { it == null })
    }

    private fun await(job: Job) = idleUntil { job.isCompleted }

    /** Subscribes (the flows share WhileSubscribed) until [done] holds or 5 s pass. */
    private fun <T> StateFlow<T>.settled(done: (T) -> Boolean): T {
        // Main.immediate runs the collector in place when the caller is on the main thread;
        // anything it queues runs when idleUntil idles the main looper.
        val scope = CoroutineScope(Dispatchers.Main.immediate)
        scope.launch { collect {} }
        idleUntil { done(value) }
        scope.cancel()
        return value
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        // The condition is checked before each idle, so a Job that has already finished returns at
        // once; on timeout the loop just stops.
        while (!done() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets work on other threads, such as store writes, move on between
            // looper passes.
            Thread.sleep(5)
        }
    }
}
