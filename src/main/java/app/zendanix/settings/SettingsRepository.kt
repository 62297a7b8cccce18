/*
 * Holds the app's settings in one Preferences DataStore. Each key below names one stored value.
 * Each read property wraps the store's snapshot flow, so a collector gets the current value and
 * then a new one after each change. Each setter runs one edit transaction. Simple values are
 * mapped or written inline, while derived or migrated values go through the package's Flow,
 * Collector and Update helper classes, which are handed this repository. Getters build a new flow
 * on every access, so nothing is cached between collectors.
 */
package app.zendanix.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import app.zendanix.gui.DesktopPointerMode
import app.zendanix.gui.DesktopResolution
import app.zendanix.launchers.CustomTool
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Top-level delegate so the process has a single DataStore for the "settings" file; DataStore
 * fails when two instances are active for the same file.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * The app's settings, kept in the "settings" DataStore. The flows map each preferences snapshot
 * through the Flow/Collector classes of this package; the setters write through their Update
 * classes.
 */
class SettingsRepository(context: Context) {
    // Taken from the application context, so every repository instance shares the same store
    // behind the delegate above.
    private val dataStore: DataStore<Preferences> = context.applicationContext.settingsDataStore

    /** The theme mode key (System / Light / Dark); stored as "theme" because it predates built-in themes. */
    val themeModeKey = stringPreferencesKey("theme")
    // The string names here are the on-disk identifiers; renaming one leaves values already stored
    // under the old name unread.
    val themeIdentityKey = stringPreferencesKey("theme_identity")
    // Stored as a string, not a boolean: setDynamicColor writes "true" or "false".
    val dynamicKey = stringPreferencesKey("dynamic_color")
    val motionKey = stringPreferencesKey("appearance_motion")
    val customThemesKey = stringPreferencesKey(CustomThemeStore.KEY)
    val activeCustomThemeKey = stringPreferencesKey("active_custom_theme")
    val fontSizeKey = intPreferencesKey("default_font_size")
    /** Legacy text size enum, read only to migrate into [textScalePercentKey]. */
    val textScaleKey = stringPreferencesKey("text_scale")
    val textScalePercentKey = intPreferencesKey("text_scale_percent")
    val iconSizeKey = stringPreferencesKey("icon_size")
    val cardSizeKey = stringPreferencesKey("card_size")
    // Absent means no override, and cardScaleOverride then emits null.
    val cardScaleOverrideKey = floatPreferencesKey("card_scale_override")
    /** Legacy icons-per-row enum, read only when [iconColumnCountKey] is absent. */
    val iconColumnsKey = stringPreferencesKey("icon_columns")
    val iconColumnCountKey = intPreferencesKey("icon_column_count")
    val onscreenKeyboardKey = booleanPreferencesKey("onscreen_keyboard_enabled")
    val companionsEnabledKey = booleanPreferencesKey("companions_enabled")
    // Holds the DesktopPointerMode constant name, so renaming a constant loses choices already
    // stored.
    val desktopPointerModeKey = stringPreferencesKey("desktop_pointer_mode")
    val desktopResolutionKey = stringPreferencesKey("desktop_resolution")
    val folderBookmarksKey = stringPreferencesKey("folder_bookmarks")
    // These three keys together back recentFolderRecord and setRecentFolderRecord.
    val recentFolderKindKey = stringPreferencesKey("recent_folder_kind")
    val recentFolderAreaKeyKey = stringPreferencesKey("recent_folder_area_key")
    val recentFolderPathKey = stringPreferencesKey("recent_folder_path")
    val customToolsKey = stringPreferencesKey("custom_tools")
    val hiddenLauncherIdsKey = stringSetPreferencesKey("hidden_launcher_ids")

    /** Free card scales outside this range are not stored (the override is cleared). */
    val CARD_SCALE_RANGE: ClosedFloatingPointRange<Float> = 0.5f..2f

    private val data: Flow<Preferences> get() = dataStore.data

    val theme: Flow<AppTheme> get() = ThemeFlow(data, this)
    val themeMode: Flow<ThemeMode> get() = ThemeModeFlow(data, this)
    val dynamicColor: Flow<Boolean> get() = DynamicColorFlow(data, this)
    val appearanceMotion: Flow<AppearanceMotion> get() = MotionFlowMap(data, this)
    val customThemes: Flow<List<CustomThemeSpec>> get() = CustomThemesFlowMap(data, this)

    /** The active custom theme, or null when none is chosen or its id is no longer in the list. */
    val activeCustomTheme: Flow<CustomThemeSpec?>
        get() = combine(customThemes, ActiveCustomThemeIdFlow(data, this)) { themes, id ->
            themes.firstOrNull { it.id == id }
        }

    val defaultFontSize: Flow<Int> get() = FontSizeFlow(data, this)
    val textScalePercent: Flow<Int> get() = TextScalePercentFlow(data, this)
    val iconSize: Flow<IconSize> get() = data.map { parseIconSize(it[iconSizeKey]) }
    val cardSize: Flow<CardSize> get() = data.map { parseCardSize(it[cardSizeKey]) }
    // Emits null whenever no override is stored.
    val cardScaleOverride: Flow<Float?> get() = data.map { it[cardScaleOverrideKey] }
    // Inside flow { }, this is the new flow's collector; IconColumnsCollector receives it, so
    // whatever it emits goes to whoever collects iconColumnCount.
    val iconColumnCount: Flow<Int>
        get() = flow { data.collect(IconColumnsCollector(this, this@SettingsRepository)) }
    // An absent key reads as false, so both this toggle and companionsEnabled start off.
    val onscreenKeyboardEnabled: Flow<Boolean> get() = data.map { it[onscreenKeyboardKey] ?: false }
    val companionsEnabled: Flow<Boolean> get() = data.map { it[companionsEnabledKey] ?: false }
    val desktopPointerMode: Flow<DesktopPointerMode> get() = DesktopPointerModeFlow(data, this)
    val desktopResolution: Flow<DesktopResolution> get() = DesktopResolutionFlow(data, this)
    // Same pattern as iconColumnCount: FolderBookmarksCollector emits into this flow's collector.
    val folderBookmarksRecord: Flow<String?>
        get() = flow { data.collect(FolderBookmarksCollector(this, this@SettingsRepository)) }
    val recentFolderRecord: Flow<Triple<String?, String?, String?>> get() = RecentFolderFlow(data, this)

    /** The user's custom tools, in the order they were added. */
    val customTools: Flow<List<CustomTool>>
        get() = data.map { prefs ->
            prefs[customToolsKey]?.let { runCatching { Json.decodeFromString(ListSerializer(CustomTool.serializer()), it) }.getOrNull() }
                .orEmpty()
        }
    // Emits an empty set when nothing has been hidden.
    val hiddenLauncherIds: Flow<Set<String>> get() = data.map { it[hiddenLauncherIdsKey].orEmpty() }

    // One-shot read of the current snapshot; unlike activeCustomTheme, it returns the stored id
    // even if no theme in the list has that id.
    suspend fun activeCustomThemeId(): String? = data.first()[activeCustomThemeKey]

    // Writes the theme_identity key, while the theme mode lives under the separate "theme" key, so
    // this setter and setThemeMode never overwrite each other.
    suspend fun setTheme(theme: AppTheme) {
        dataStore.edit { it[themeIdentityKey] = theme.name }
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        dataStore.edit { it[themeModeKey] = mode.name }
    }

    suspend fun setDynamicColor(enabled: Boolean) {
        dataStore.edit { it[dynamicKey] = enabled.toString() }
    }

    suspend fun setAppearanceMotion(motion: AppearanceMotion) {
        dataStore.edit { it[motionKey] = motion.name }
    }

    suspend fun setCustomThemes(themes: List<CustomThemeSpec>?) {
        dataStore.edit(CustomThemesUpdate(themes, this))
    }

    suspend fun setActiveCustomThemeId(id: String?) {
        dataStore.edit(ActiveCustomThemeIdUpdate(id, this))
    }

    // Stored as given, with no clamping, unlike the text scale and the column count.
    suspend fun setDefaultFontSize(size: Int) {
        dataStore.edit { it[fontSizeKey] = size }
    }

    // Clamped before storing, so 20 is saved as 50 and 400 as 300.
    suspend fun setTextScalePercent(percent: Int) {
        dataStore.edit { it[textScalePercentKey] = TextScaleBounds.clamp(percent) }
    }

    suspend fun setIconSize(size: IconSize) {
        dataStore.edit { it[iconSizeKey] = size.name }
    }

    suspend fun setCardSize(size: CardSize) {
        dataStore.edit { it[cardSizeKey] = size.name }
    }

    suspend fun setCardScaleOverride(scale: Float?) {
        dataStore.edit(CardScaleOverrideUpdate(scale, this))
    }

    // Coerced into 0..HomeGridDensity.MAX_REQUESTED_COLUMNS before storing, so a negative count is
    // saved as 0.
    suspend fun setIconColumnCount(count: Int) {
        dataStore.edit { it[iconColumnCountKey] = count.coerceIn(0, HomeGridDensity.MAX_REQUESTED_COLUMNS) }
    }

    suspend fun setOnscreenKeyboardEnabled(enabled: Boolean) {
        dataStore.edit { it[onscreenKeyboardKey] = enabled }
    }

    suspend fun setCompanionsEnabled(enabled: Boolean) {
        dataStore.edit { it[companionsEnabledKey] = enabled }
    }

    suspend fun setDesktopPointerMode(mode: DesktopPointerMode) {
        dataStore.edit { it[desktopPointerModeKey] = mode.name }
    }

    // Stored through storageValue rather than the enum name, unlike the pointer mode.
    suspend fun setDesktopResolution(resolution: DesktopResolution) {
        dataStore.edit { it[desktopResolutionKey] = resolution.storageValue }
    }

    // Takes JSON that is already encoded; null is passed on to FolderBookmarksUpdate unchanged.
    suspend fun setFolderBookmarks(json: String?) {
        dataStore.edit(FolderBookmarksUpdate(json, this))
    }

    // Replaces the whole list. customTools decodes it with the same serializer and falls back to
    // an empty list when the key is missing or the JSON fails to parse.
    suspend fun setCustomTools(tools: List<CustomTool>) {
        dataStore.edit { it[customToolsKey] = Json.encodeToString(ListSerializer(CustomTool.serializer()), tools) }
    }

    // Overwrites the stored set rather than adding to it; an empty set hides nothing.
    suspend fun setHiddenLauncherIds(ids: Set<String>) {
        dataStore.edit { it[hiddenLauncherIdsKey] = ids }
    }

    // RecentFolderRecordUpdate takes its arguments in a different order: path comes before the
    // repository, and areaKey comes last.
    suspend fun setRecentFolderRecord(areaKind: String?, areaKey: String?, path: String?) {
        dataStore.edit(RecentFolderRecordUpdate(areaKind, path, this, areaKey))
    }
}
