/*
 * Passes each chosen ThemeMode straight to the settings view model's setThemeMode.
 */
package app.zendanix

import app.zendanix.settings.ThemeMode

internal class ThemeModeRef(private val viewModel: SettingsViewModel) :
    (ThemeMode) -> Unit {
    override fun invoke(mode: ThemeMode) {
        viewModel.setThemeMode(mode)
    }
}
