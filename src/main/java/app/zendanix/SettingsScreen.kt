/*
 * Shows the Settings screen and moves between its pages without a navigation library: a saveable
 * page key picks what `SettingsScreen` renders, and every callback it hands to a page just
 * rewrites that key. `SettingsScreen` collects the appearance flows and serves the sub-pages,
 * while `SettingsMainPage` collects its own flows and calls `onOpen` with a page constant to leave
 * the list. The theme editor's subject, a custom theme id or a built-in name, must be set before
 * the key switches to the editor page. Back on a sub-page goes one step up: from the editor to
 * Appearance, from any other page to the main list.
 */
package app.zendanix

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AspectRatio
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.FormatSize
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Mouse
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.ViewCarousel
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zendanix.gui.DesktopPointerMode
import app.zendanix.gui.DesktopResolution
import app.zendanix.settings.AppTheme
import app.zendanix.settings.CustomThemeSpec
import app.zendanix.settings.themeModeIsDark
import app.zendanix.ui.settings.AccountGroup
import app.zendanix.ui.settings.AccountUpdatesGroup
import app.zendanix.ui.settings.AgentControlToggle
import app.zendanix.ui.settings.AgentNotificationsScreen
import app.zendanix.ui.settings.AppearanceScreen
import app.zendanix.ui.settings.EngineChooser
import app.zendanix.ui.settings.CustomToolsScreen
import app.zendanix.ui.settings.KeyboardAltKeysScreen
import app.zendanix.ui.settings.KeyboardKeysScreen
import app.zendanix.ui.settings.KeyboardSettingsGroup
import app.zendanix.ui.settings.NotificationSettingsGroup
import app.zendanix.ui.settings.ThemeEditorScreen
import app.zendanix.ui.system.MidnightPageScaffold
import app.zendanix.ui.system.SettingsChoice
import app.zendanix.ui.system.SettingsChoiceRow
import app.zendanix.ui.system.SettingsGroup
import app.zendanix.ui.system.SettingsNavRow
import app.zendanix.ui.system.SettingsNumberRow
import app.zendanix.ui.system.SettingsRowDivider
import app.zendanix.ui.system.SettingsToggleRow

/**
 * The Settings screen the root opens: its groups, and the pages they lead to (Appearance and the
 * theme editor, the keyboard's long-press keys and symbols page). Back on a page returns to the
 * page it was opened from; back here calls [onBack]. [keyboardBottomInset] is the height of the
 * on-screen keyboard when the root shows it under this screen.
 */
@Composable
internal fun SettingsScreen(
    settingsViewModel: SettingsViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    keyboardBottomInset: Dp = 0.dp,
    onOpenHomeWidgets: () -> Unit = {},
) {
    val vm = settingsViewModel
    // The page is a plain string constant so `rememberSaveable` can restore it after recreation;
    // `PAGE_MAIN` and any value no branch matches both fall to the `else` branch and show the main
    // list.
    var page by rememberSaveable { mutableStateOf(PAGE_MAIN) }
    // The theme editor's subject: a stored custom theme's id, else a new theme from this built-in.
    var editId by rememberSaveable { mutableStateOf<String?>(null) }
    // Kept as the enum's name rather than the enum itself and turned back with `AppTheme.valueOf`
    // when the editor opens, so it must always hold a valid `AppTheme` name or that call throws.
    var editBase by rememberSaveable { mutableStateOf(AppTheme.AURORA.name) }

    // These flows are collected on every page, not only Appearance, so the Appearance page and the
    // theme editor read the same current values; collection follows the lifecycle and pauses while
    // the screen is below started.
    val theme by vm.theme.collectAsStateWithLifecycle()
    val themeMode by vm.themeMode.collectAsStateWithLifecycle()
    val dynamicColor by vm.dynamicColor.collectAsStateWithLifecycle()
    val motion by vm.appearanceMotion.collectAsStateWithLifecycle()
    val customThemes by vm.customThemes.collectAsStateWithLifecycle()
    val activeCustomTheme by vm.activeCustomTheme.collectAsStateWithLifecycle()
    val textScalePercent by vm.textScalePercent.collectAsStateWithLifecycle()
    val iconSize by vm.iconSize.collectAsStateWithLifecycle()
    val cardSize by vm.cardSize.collectAsStateWithLifecycle()
    val cardScaleOverride by vm.cardScaleOverride.collectAsStateWithLifecycle()
    val iconColumnCount by vm.iconColumnCount.collectAsStateWithLifecycle()

    // Disabled on the main page so back there is left to other handlers rather than swallowed
    // here.
    BackHandler(enabled = page != PAGE_MAIN) {
        // For example, back on the keyboard keys page sets `PAGE_MAIN`, while back in the theme
        // editor sets `PAGE_APPEARANCE`, one level up.
        page = if (page == PAGE_THEME_EDITOR) PAGE_APPEARANCE else PAGE_MAIN
    }

    when (page) {
        // The duplicate callback saves a copy under a fresh id, so it never overwrites the source
        // theme, and its name is the source name plus " copy", passed through `sanitizeName`.
        PAGE_APPEARANCE -> AppearanceScreen(
            theme = theme,
            themeMode = themeMode,
            dynamicColor = dynamicColor,
            textScalePercent = textScalePercent,
            iconSize = iconSize,
            cardSize = cardSize,
            cardScaleOverride = cardScaleOverride,
            onCardScaleOverride = CardScaleOverrideRef(vm),
            iconColumnCount = iconColumnCount,
            motion = motion,
            customThemes = customThemes,
            activeCustomTheme = activeCustomTheme,
            // A built-in card shows as chosen only while no custom theme is active.
            onTheme = { t ->
                vm.selectCustomTheme(null)
                vm.setTheme(t)
            },
            onThemeMode = ThemeModeRef(vm),
            onDynamicColor = DynamicColorRef(vm),
            onTextScalePercent = SetTextScalePercentRef(vm),
            onIconSize = SetIconSizeRef(vm),
            onCardSize = SetCardSizeRef(vm),
            onIconColumnCount = SetIconColumnCountRef(vm),
            onMotion = SetAppearanceMotionRef(vm),
            onSelectCustomTheme = SelectCustomThemeRef(vm),
            onEditCustomTheme = { id ->
                editId = id
                page = PAGE_THEME_EDITOR
            },
            onCustomizeBuiltIn = { t ->
                editId = null
                editBase = t.name
                page = PAGE_THEME_EDITOR
            },
            onDuplicateCustomTheme = { spec ->
                vm.saveCustomTheme(
                    spec.copy(id = CustomThemeSpec.newId(), name = CustomThemeSpec.sanitizeName("${spec.name} copy")),
                )
            },
            onDeleteCustomTheme = DeleteCustomThemeRef(vm),
            onBack = { page = PAGE_MAIN },
            modifier = modifier,
        )

        // Reached only after `onEditCustomTheme` or `onCustomizeBuiltIn` has set `editId` and
        // `editBase`.
        PAGE_THEME_EDITOR -> {
            // Null when `editId` is null or no stored theme has that id, such as one just deleted;
            // the editor then starts a new theme from `editBase`.
            val existing = customThemes.firstOrNull { it.id == editId }
            // Every way out of the editor, whether save, save and use, delete or back, returns to
            // Appearance, not the main list.
            val close = { page = PAGE_APPEARANCE }
            val delete = DeleteCustomThemeRef(vm)
            // Keying on the subject drops the editor's remembered state whenever the edited theme
            // or base changes, so a new subject never inherits the previous draft.
            key(editId, editBase) {
                // `light` is the inverse of `themeModeIsDark` given the system's dark setting;
                // `onSaveAndUse` saves the spec first, then selects its id, then closes.
                ThemeEditorScreen(
                    existing = existing,
                    baseForNew = AppTheme.valueOf(editBase),
                    light = !themeModeIsDark(themeMode, isSystemInDarkTheme()),
                    motionMaster = motion,
                    onSave = { spec ->
                        vm.saveCustomTheme(spec)
                        close()
                    },
                    onSaveAndUse = { spec ->
                        vm.saveCustomTheme(spec)
                        vm.selectCustomTheme(spec.id)
                        close()
                    },
                    onDelete = { id ->
                        delete(id)
                        close()
                    },
                    onBack = close,
                    modifier = modifier,
                )
            }
        }

        // Each sub-page below returns to the main list on back.
        PAGE_CUSTOM_TOOLS -> CustomToolsScreen(onBack = { page = PAGE_MAIN }, modifier = modifier)

        // Both keyboard pages receive `keyboardBottomInset` because the root can show the
        // on-screen keyboard beneath this screen while they are open.
        PAGE_KEYBOARD_KEYS -> KeyboardKeysScreen(
            onBack = { page = PAGE_MAIN },
            keyboardBottomInset = keyboardBottomInset,
            modifier = modifier,
        )

        PAGE_KEYBOARD_ALT_KEYS -> KeyboardAltKeysScreen(
            onBack = { page = PAGE_MAIN },
            keyboardBottomInset = keyboardBottomInset,
            modifier = modifier,
        )

        PAGE_AGENT_NOTIFICATIONS -> AgentNotificationsScreen(onBack = { page = PAGE_MAIN }, modifier = modifier)

        else -> SettingsMainPage(vm, onOpen = { page = it }, onBack = onBack, modifier = modifier, onOpenHomeWidgets = onOpenHomeWidgets)
    }
}

/**
 * `onOpen` takes one of the page constants and sets the page in `SettingsScreen`; Home widgets
 * leave through `onOpenHomeWidgets` instead, so they are not a page of this screen.
 */
@Composable
private fun SettingsMainPage(
    vm: SettingsViewModel,
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
    onOpenHomeWidgets: () -> Unit,
) {
    // These five values are used only on the main list, so they are collected here rather than in
    // `SettingsScreen`.
    val defaultFontSize by vm.defaultFontSize.collectAsStateWithLifecycle()
    val onscreenKeyboard by vm.onscreenKeyboardEnabled.collectAsStateWithLifecycle()
    val companions by vm.companionsEnabled.collectAsStateWithLifecycle()
    val pointerMode by vm.desktopPointerMode.collectAsStateWithLifecycle()
    val resolution by vm.desktopResolution.collectAsStateWithLifecycle()

    // The scaffold's `onBack` is the root's `onBack`, which is how back leaves Settings from the
    // main list.
    MidnightPageScaffold(title = "Settings", onBack = onBack, modifier = modifier) {
        // All groups sit in one column that scrolls vertically as a whole.
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            // Spacing runs 6 dp at the top, 14 dp between groups and 16 dp at the end.
            Spacer(Modifier.height(6.dp))
            SettingsGroup(title = "Appearance") {
                // Opens the Appearance page, which is also the way into the theme editor.
                SettingsNavRow(
                    icon = Icons.Outlined.Palette,
                    title = "Appearance",
                    subtitle = "Theme, your themes, text size, icons and cards",
                    onClick = { onOpen(PAGE_APPEARANCE) },
                )
            }
            Spacer(Modifier.height(14.dp))
            SettingsGroup(title = "Home") {
                SettingsNavRow(
                    icon = Icons.Outlined.ViewCarousel,
                    title = "Home applications",
                    subtitle = "The cards on Home, their order, add and remove",
                    onClick = onOpenHomeWidgets,
                )
            }
            Spacer(Modifier.height(14.dp))
            SettingsGroup(title = "Terminal") {
                // The slider keeps the value within `FONT_SIZE_RANGE`, and the subtitle states
                // that only new tabs start at this size.
                SettingsNumberRow(
                    icon = Icons.Outlined.FormatSize,
                    title = "Default font size",
                    subtitle = "New terminal tabs start at this size",
                    value = defaultFontSize,
                    sliderRange = FONT_SIZE_RANGE,
                    onValue = DefaultFontSizeRef(vm),
                )
                SettingsRowDivider()
                // Writes the on-screen keyboard setting through the view model.
                SettingsToggleRow(
                    icon = Icons.Outlined.Keyboard,
                    title = "On-screen keyboard",
                    description = "The ZendaNix key deck under the terminal",
                    checked = onscreenKeyboard,
                    onCheckedChange = OnscreenKeyboardEnabledRef(vm),
                )
                SettingsRowDivider()
                // Writes the companions setting through the view model.
                SettingsToggleRow(
                    icon = Icons.Outlined.Language,
                    title = "Companions",
                    description = "Web apps in a sheet over the terminal",
                    checked = companions,
                    onCheckedChange = CompanionsEnabledRef(vm),
                )
                SettingsRowDivider()
                EngineChooser()
                // Opens the page for custom tools and for tiles hidden from Home.
                SettingsNavRow(
                    icon = Icons.Outlined.Build,
                    title = "Home launchers",
                    subtitle = "Your custom tools, and tiles hidden from Home",
                    onClick = { onOpen(PAGE_CUSTOM_TOOLS) },
                )
            }
            Spacer(Modifier.height(14.dp))
            // The keyboard group builds its own rows; it only gets the callbacks that open the two
            // keyboard pages.
            KeyboardSettingsGroup(
                onOpenKeyboardKeys = { onOpen(PAGE_KEYBOARD_KEYS) },
                onOpenKeyboardAltKeys = { onOpen(PAGE_KEYBOARD_ALT_KEYS) },
            )
            Spacer(Modifier.height(14.dp))
            // The notifications group opens the agent notifications page through the callback
            // passed here.
            NotificationSettingsGroup(onOpenAgentNotifications = { onOpen(PAGE_AGENT_NOTIFICATIONS) })
            Spacer(Modifier.height(14.dp))
            SettingsGroup(title = "Linux desktop") {
                // The subtitle describes the mode currently selected.
                SettingsChoiceRow(
                    icon = Icons.Outlined.TouchApp,
                    title = "Pointer",
                    subtitle = pointerMode.description,
                    choices = DesktopPointerMode.entries.map {
                        // `TOUCH` gets the touch icon and every other mode gets the mouse icon.
                        SettingsChoice(it, if (it == DesktopPointerMode.TOUCH) Icons.Outlined.TouchApp else Icons.Outlined.Mouse, it.label)
                    },
                    selected = pointerMode,
                    onSelect = SettingsPointerModeRef(vm),
                )
                SettingsRowDivider()
                // Every resolution shares one icon, so the choices differ only by `shortLabel`;
                // the subtitle shows the selected one's summary.
                SettingsChoiceRow(
                    icon = Icons.Outlined.AspectRatio,
                    title = "Resolution",
                    subtitle = resolution.summary,
                    choices = DesktopResolution.entries.map { SettingsChoice(it, Icons.Outlined.AspectRatio, it.shortLabel) },
                    selected = resolution,
                    onSelect = DesktopResolutionRef(vm),
                )
                SettingsRowDivider()
                AgentControlToggle()
            }
            Spacer(Modifier.height(14.dp))
            // The account and updates groups take no arguments and render their own content.
            AccountGroup()
            Spacer(Modifier.height(14.dp))
            AccountUpdatesGroup()
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * These keys are stored by `rememberSaveable` and compared in `when (page)`, so each must stay
 * distinct; renaming one changes what a restored key matches.
 */
private const val PAGE_MAIN = "main"
private const val PAGE_APPEARANCE = "appearance"
private const val PAGE_THEME_EDITOR = "themeEditor"
private const val PAGE_KEYBOARD_KEYS = "keyboardKeys"
private const val PAGE_KEYBOARD_ALT_KEYS = "keyboardAltKeys"
private const val PAGE_AGENT_NOTIFICATIONS = "agentNotifications"
private const val PAGE_CUSTOM_TOOLS = "customTools"

/** Terminal font sizes the slider offers (the stored default is 28). */
private val FONT_SIZE_RANGE = 12..64
