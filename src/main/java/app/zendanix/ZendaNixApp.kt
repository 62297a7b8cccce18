package app.zendanix

import android.app.Application
import app.zendanix.companion.CompanionWebHost
import app.zendanix.diagnostics.CrashReporter
import app.zendanix.diagnostics.ExitReasons
import app.zendanix.notifications.NotificationCoordinator
import app.zendanix.notifications.NotificationPreferences
import app.zendanix.notifications.NotificationSettings
import app.zendanix.runtime.RuntimeManager
import app.zendanix.settings.AppTheme
import app.zendanix.settings.AppearanceMotion
import app.zendanix.settings.CustomThemeSpec
import app.zendanix.settings.SettingsRepository
import app.zendanix.settings.ThemeMode
import app.zendanix.update.UpdateController
import app.zendanix.widget.external.PluginGuard
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The process's Application: starts what lives with the process and reads the saved appearance
 * before the first frame, so SettingsViewModel's flows start from it instead of a default.
 */
open class ZendaNixApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // First, so a crash anywhere below is reported.
        CrashReporter.install(this)
        readStartupAppearance()
        PluginGuard.init(this)
        // Strikes plugins that were on screen when the last process died.
        PluginGuard.onProcessStart(ExitReasons.read(this))
        // Alert posting reads the toggles synchronously from this live mirror.
        NotificationSettings.startMirroring(NotificationPreferences(this))
        // Agent alerts: the channel, and agent detection feeding them.
        NotificationCoordinator.init(this)
        // Companion tabs keep only the application context.
        CompanionWebHost.init(this)
        // Reads the Linux runtime's state from disk; the install itself starts behind the gate.
        RuntimeManager.init(this)
        // Restores the dismissed version, then a background check when the 6 h cooldown has passed.
        UpdateController.init(this)
        UpdateController.checkIfDue(this)
    }

    /** Blocks once on the settings store: the first frame must be drawn in the saved theme. */
    private fun readStartupAppearance() = runBlocking {
        val repo = SettingsRepository(this@ZendaNixApp)
        startupTheme = repo.theme.first()
        startupThemeMode = repo.themeMode.first()
        startupMotion = repo.appearanceMotion.first()
        startupCustomTheme = repo.activeCustomTheme.first()
    }

    companion object {
        var startupTheme: AppTheme = AppTheme.AURORA
            private set
        var startupThemeMode: ThemeMode = ThemeMode.DARK
            private set
        var startupMotion: AppearanceMotion = AppearanceMotion.ANIMATED
            private set
        var startupCustomTheme: CustomThemeSpec? = null
            private set
    }
}
