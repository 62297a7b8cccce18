/*
 * Exposes each stored setting as a StateFlow and writes changes back through one
 * SettingsRepository. Every flow is built with stateIn on viewModelScope over the matching
 * repository flow, so collectors get an initial value at once and then whatever the repository
 * emits. Setters launch a coroutine that calls the repository and do not change the StateFlows
 * themselves; the new value reaches the UI only when the repository flow emits it. The
 * custom-theme methods read the current list once with first(), change it in memory and write the
 * whole list back.
 */
package app.zendanix

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.zendanix.gui.DesktopPointerMode
import app.zendanix.gui.DesktopResolution
import app.zendanix.settings.AppTheme
import app.zendanix.settings.AppearanceMotion
import app.zendanix.settings.CardSize
import app.zendanix.settings.CustomThemeSpec
import app.zendanix.settings.IconSize
import app.zendanix.settings.SettingsRepository
import app.zendanix.settings.TextScaleBounds
import app.zendanix.settings.ThemeMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Backs the settings screen with theme, layout and desktop preferences.
 * Writes are persisted via [SettingsRepository] and the flows emit on change.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One repository per ViewModel: every flow below reads from it and every setter writes through
     * it.
     */
    private val repo = SettingsRepository(application)

    /**
     * WhileSubscribed(5_000) keeps the repository flow collected for five seconds after the last
     * collector leaves, so a screen that resubscribes within that window gets the current value.
     * The initial value comes from ZendaNixApp's start-up value rather than a fixed default.
     */
    val theme: StateFlow<AppTheme> = repo.theme.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = ZendaNixApp.startupTheme,
    )

    val themeMode: StateFlow<ThemeMode> = repo.themeMode.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = ZendaNixApp.startupThemeMode,
    )

    /**
     * Collectors see true until the repository emits the stored value, so early readers can
     * briefly see dynamic color as on.
     */
    val dynamicColor: StateFlow<Boolean> = repo.dynamicColor.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = true,
    )

    val appearanceMotion: StateFlow<AppearanceMotion> = repo.appearanceMotion.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = ZendaNixApp.startupMotion,
    )

    val customThemes: StateFlow<List<CustomThemeSpec>> = repo.customThemes.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = emptyList(),
    )

    /**
     * Starts from ZendaNixApp's start-up custom theme; null means no custom theme was active.
     */
    val activeCustomTheme: StateFlow<CustomThemeSpec?> = repo.activeCustomTheme.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = ZendaNixApp.startupCustomTheme,
    )

    /**
     * 28 is only the value held before the stored size arrives from the repository.
     */
    val defaultFontSize: StateFlow<Int> = repo.defaultFontSize.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = 28,
    )

    val textScalePercent: StateFlow<Int> = repo.textScalePercent.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = TextScaleBounds.DEFAULT_PERCENT,
    )

    val iconSize: StateFlow<IconSize> = repo.iconSize.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = IconSize.DEFAULT,
    )

    // Shared eagerly, unlike the other settings.
    val cardScaleOverride: StateFlow<Float?> = repo.cardScaleOverride.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = null,
    )

    val cardSize: StateFlow<CardSize> = repo.cardSize.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = CardSize.DEFAULT,
    )

    /**
     * Starts at 0 until the repository's stored count is emitted.
     */
    val iconColumnCount: StateFlow<Int> = repo.iconColumnCount.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = 0,
    )

    val onscreenKeyboardEnabled: StateFlow<Boolean> = repo.onscreenKeyboardEnabled.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = false,
    )

    val companionsEnabled: StateFlow<Boolean> = repo.companionsEnabled.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = false,
    )

    val desktopPointerMode: StateFlow<DesktopPointerMode> = repo.desktopPointerMode.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = DesktopPointerMode.TOUCH,
    )

    val desktopResolution: StateFlow<DesktopResolution> = repo.desktopResolution.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = DesktopResolution.DEFAULT,
    )

    /**
     * Replaces by id and moves the theme to the end: with [a, b, c], saving a new b gives [a, c,
     * b'], and a new id is simply appended. The list is read once, so the write covers only themes
     * present at that moment. Only the sanitized copy is stored, not the argument itself.
     */
    fun saveCustomTheme(theme: CustomThemeSpec) = viewModelScope.launch {
        val existing = repo.customThemes.first()
        val next = existing.filter { it.id != theme.id } + theme.sanitized()
        repo.setCustomThemes(next)
    }

    /**
     * Removing an id that is not in the list writes the same list back unchanged. The active id is
     * cleared only after the shortened list is written, and only when it matched, so other
     * selections survive.
     */
    fun deleteCustomTheme(id: String) = viewModelScope.launch {
        val remaining = repo.customThemes.first().filter { it.id != id }
        repo.setCustomThemes(remaining)
        if (repo.activeCustomThemeId() == id) repo.setActiveCustomThemeId(null)
    }

    /**
     * The id goes to the repository as given. Null is the same value deleteCustomTheme uses to
     * clear the selection.
     */
    fun selectCustomTheme(id: String?) = viewModelScope.launch {
        repo.setActiveCustomThemeId(id)
    }

    /**
     * Like most setters, this returns the launched Job, so a caller can join it to wait for the
     * write. The coroutine runs in viewModelScope and is cancelled if the ViewModel is cleared
     * first.
     */
    fun setAppearanceMotion(motion: AppearanceMotion) = viewModelScope.launch {
        repo.setAppearanceMotion(motion)
    }

    /**
     * The percent is forwarded unchanged; TextScaleBounds is used here only for the flow's initial
     * value.
     */
    fun setTextScalePercent(percent: Int) = viewModelScope.launch {
        repo.setTextScalePercent(percent)
    }

    /**
     * Unlike the other setters this returns Unit, not the Job, so callers cannot wait for or
     * cancel the write. Null is forwarded as is, matching the flow's null initial value.
     */
    fun setCardScaleOverride(scale: Float?) {
        viewModelScope.launch {
            repo.setCardScaleOverride(scale)
        }
    }

    fun setIconColumnCount(count: Int) = viewModelScope.launch {
        repo.setIconColumnCount(count)
    }

    fun setCompanionsEnabled(enabled: Boolean) = viewModelScope.launch {
        repo.setCompanionsEnabled(enabled)
    }

    fun setTheme(theme: AppTheme) = viewModelScope.launch {
        repo.setTheme(theme)
    }

    fun setThemeMode(mode: ThemeMode) = viewModelScope.launch {
        repo.setThemeMode(mode)
    }

    fun setDynamicColor(enabled: Boolean) = viewModelScope.launch {
        repo.setDynamicColor(enabled)
    }

    fun setDefaultFontSize(size: Int) = viewModelScope.launch {
        repo.setDefaultFontSize(size)
    }

    fun setIconSize(size: IconSize) = viewModelScope.launch {
        repo.setIconSize(size)
    }

    fun setCardSize(size: CardSize) = viewModelScope.launch {
        repo.setCardSize(size)
    }

    fun setOnscreenKeyboardEnabled(enabled: Boolean) = viewModelScope.launch {
        repo.setOnscreenKeyboardEnabled(enabled)
    }

    fun setDesktopPointerMode(mode: DesktopPointerMode) = viewModelScope.launch {
        repo.setDesktopPointerMode(mode)
    }

    /**
     * As with every setter here, nothing is checked in this class; the value goes to the
     * repository unchanged.
     */
    fun setDesktopResolution(resolution: DesktopResolution) = viewModelScope.launch {
        repo.setDesktopResolution(resolution)
    }
}
