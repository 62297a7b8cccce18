/*
 * Builds the Appearance settings page as stateless Compose UI. Every current value arrives as a
 * parameter and every change leaves through a callback; the one exception is the font, which is
 * read from and written to AppFonts directly. AppearanceScreen stacks its sections in one
 * scrolling column. The built-in and custom theme grids place cards two per row, using
 * ThemePreviewCard and CustomThemeCard, which share SwatchDot for their palette swatches. The
 * layout section works out one effective column count and feeds that same number to its toggle
 * text, its number row and GridPreview. The screen holds two pieces of behaviour of its own: a
 * remembered last manual column count, and choosing a card size always clears any card scale
 * override first.
 */
package app.zendanix.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Animation
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.Contrast
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.FormatSize
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.SettingsBrightness
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Wallpaper
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.launchers.LauncherTileIcon
import app.zendanix.settings.AppTheme
import app.zendanix.settings.CardSize
import app.zendanix.settings.CustomThemeSpec
import app.zendanix.settings.HomeGridDensity
import app.zendanix.settings.IconSize
import app.zendanix.settings.ThemeMode
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.system.MidnightPageScaffold
import app.zendanix.ui.system.MidnightChipRow
import app.zendanix.ui.system.MidnightSectionDivider
import app.zendanix.ui.system.MidnightSectionLabel
import app.zendanix.ui.system.SettingsChoice
import app.zendanix.ui.system.SettingsChoiceRow
import app.zendanix.ui.system.SettingsGroup
import app.zendanix.ui.system.SettingsNavRow
import app.zendanix.ui.system.SettingsNumberRow
import app.zendanix.ui.system.SettingsRowDivider
import app.zendanix.ui.system.SettingsToggleRow
import app.zendanix.ui.theme.AppFont
import app.zendanix.ui.theme.AppFonts
import app.zendanix.ui.theme.customThemeVariant
import app.zendanix.ui.theme.TerminalTheme
import app.zendanix.ui.theme.ThemeCatalog
import app.zendanix.ui.theme.auroraEdge

/**
 * The Appearance page: theme, text, icon and card sizes, and the icons-per-row
 * layout with a live grid preview, inside its own [MidnightPageScaffold].
 */
@Composable
internal fun AppearanceScreen(
    theme: AppTheme,
    themeMode: app.zendanix.settings.ThemeMode,
    dynamicColor: Boolean,
    textScalePercent: Int,
    iconSize: IconSize,
    cardSize: CardSize,
    cardScaleOverride: Float?,
    onCardScaleOverride: (Float?) -> Unit,
    iconColumnCount: Int,
    motion: app.zendanix.settings.AppearanceMotion,
    customThemes: List<CustomThemeSpec>,
    activeCustomTheme: CustomThemeSpec?,
    onTheme: (AppTheme) -> Unit,
    onThemeMode: (app.zendanix.settings.ThemeMode) -> Unit,
    onDynamicColor: (Boolean) -> Unit,
    onTextScalePercent: (Int) -> Unit,
    onIconSize: (IconSize) -> Unit,
    onCardSize: (CardSize) -> Unit,
    onIconColumnCount: (Int) -> Unit,
    onMotion: (app.zendanix.settings.AppearanceMotion) -> Unit,
    onSelectCustomTheme: (String?) -> Unit,
    onEditCustomTheme: (String) -> Unit,
    onCustomizeBuiltIn: (AppTheme) -> Unit,
    onDuplicateCustomTheme: (CustomThemeSpec) -> Unit,
    onDeleteCustomTheme: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scaffold supplies the title bar and back action. The content column scrolls through
    // verticalScroll with a remembered ScrollState, so the scroll position survives recomposition
    // while the screen stays in composition.
    MidnightPageScaffold(title = "Appearance", onBack = onBack, modifier = modifier) {
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(6.dp))

            // ---- Theme ('Display'): app mode, backgrounds & wallpaper ----
            SettingsGroup(title = "Display") {
                // The subtitle shows the current mode's label. The chosen ThemeMode is forwarded
                // unchanged to onThemeMode, so the caller decides what each mode does.
                SettingsChoiceRow(
                    icon = Icons.Outlined.Contrast,
                    title = "Mode",
                    subtitle = themeMode.label,
                    choices = listOf(
                        SettingsChoice(app.zendanix.settings.ThemeMode.SYSTEM, Icons.Outlined.SettingsBrightness, "System (follow device)"),
                        SettingsChoice(app.zendanix.settings.ThemeMode.LIGHT, Icons.Outlined.LightMode, "Light"),
                        SettingsChoice(app.zendanix.settings.ThemeMode.DARK, Icons.Outlined.DarkMode, "Dark"),
                    ),
                    selected = themeMode,
                    onSelect = onThemeMode,
                )
                SettingsRowDivider()
                // Turns the AppearanceMotion enum into a switch. The switch is checked only when
                // motion is ANIMATED, and any other value shows as off. Flipping it sends ANIMATED
                // or STATIC, so this row can never produce a third value.
                SettingsToggleRow(
                    icon = Icons.Outlined.Animation,
                    title = "Animated backgrounds",
                    description = "Aurora and your animated themes. Off does no animation work",
                    checked = motion == app.zendanix.settings.AppearanceMotion.ANIMATED,
                    onCheckedChange = { on ->
                        onMotion(if (on) app.zendanix.settings.AppearanceMotion.ANIMATED else app.zendanix.settings.AppearanceMotion.STATIC)
                    },
                )
                SettingsRowDivider()
                // A direct pass-through: the toggle shows dynamicColor and hands the new Boolean
                // to onDynamicColor with no mapping.
                SettingsToggleRow(
                    icon = Icons.Outlined.Wallpaper,
                    title = "Dynamic color",
                    description = "Wallpaper colors (Android 12+). Never changes the terminal",
                    checked = dynamicColor,
                    onCheckedChange = onDynamicColor,
                )
            }

            Spacer(Modifier.height(14.dp))

            // ---- Themes (a visual grid) ----
            MidnightSectionLabel("Built-in themes")
            Spacer(Modifier.height(8.dp))
            // Only ThemeMode.LIGHT selects light palettes for the previews. SYSTEM and DARK both
            // preview the dark variant, because the helper looks only at the enum and never at the
            // device setting.
            val light = themeModeIsLight(themeMode)
            // chunked(2) splits the entries, in declaration order, into pairs; for example, five
            // themes give rows of 2, 2 and 1. Each card has weight 1f, so a pair shares the width
            // inside the 20dp side padding evenly, with a 10dp gap between them.
            AppTheme.entries.chunked(2).forEach { rowThemes ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A built-in card is highlighted only while no custom theme is active. This
                    // way a built-in card and a custom card are never highlighted at the same
                    // time, even though the `theme` parameter still holds a built-in.
                    rowThemes.forEach { t ->
                        ThemePreviewCard(
                            theme = t,
                            selected = theme == t && activeCustomTheme == null,
                            light = light,
                            modifier = Modifier.weight(1f),
                            onClick = { onTheme(t) },
                        )
                    }
                    // Pad a lone trailing card so the row keeps a two-up grid.
                    if (rowThemes.size == 1) Spacer(Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(6.dp))
            // Clone the active built-in into an editable copy.
            Spacer(Modifier.height(6.dp))
            // The Row is clipped before its background is drawn, so the surface colour follows the
            // 16dp rounded corners instead of filling a square.
            Row(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(HomeTokens.surfaceEnv),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Always acts on the `theme` parameter, the current built-in, even while a custom
                // theme is active. The title therefore names the built-in that onCustomizeBuiltIn
                // will copy.
                SettingsNavRow(
                    icon = Icons.Outlined.Brush,
                    title = "Customize “${theme.label}”",
                    subtitle = "Makes your own editable copy",
                    onClick = { onCustomizeBuiltIn(theme) },
                )
            }
            Spacer(Modifier.height(10.dp))
            MidnightSectionDivider()
            Spacer(Modifier.height(10.dp))

            // ---- Your themes ----
            MidnightSectionDivider()
            Spacer(Modifier.height(10.dp))
            MidnightSectionLabel("Your themes")
            // An empty list shows a one-line hint in place of the grid, and the 8dp spacer used
            // before the grid is skipped.
            if (customThemes.isEmpty()) {
                Text(
                    text = "None yet — customize a built-in above to start your own.",
                    color = HomeTokens.textDim,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                )
            } else {
                Spacer(Modifier.height(8.dp))
                // Uses the same two-up chunking as the built-in grid, so custom cards line up with
                // the built-in cards above.
                customThemes.chunked(2).forEach { rowThemes ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Selection is matched by id, not by object equality. Deleting the active
                        // theme first calls onSelectCustomTheme(null) and only then
                        // onDeleteCustomTheme, so the active selection is cleared before its id is
                        // removed.
                        rowThemes.forEach { t ->
                            CustomThemeCard(
                                spec = t,
                                light = light,
                                selected = activeCustomTheme?.id == t.id,
                                modifier = Modifier.weight(1f),
                                onSelect = { onSelectCustomTheme(t.id) },
                                onEdit = { onEditCustomTheme(t.id) },
                                onDuplicate = { onDuplicateCustomTheme(t) },
                                onDelete = {
                                    if (activeCustomTheme?.id == t.id) onSelectCustomTheme(null)
                                    onDeleteCustomTheme(t.id)
                                },
                            )
                        }
                        // Same lone-card padding as the built-in grid: the weighted Spacer keeps a
                        // single last card at half width.
                        if (rowThemes.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }

            MidnightSectionDivider()
            Spacer(Modifier.height(10.dp))

            // ---- Text ('Text' group): font + the size of text app-wide ----
            SettingsGroup(title = "Text") {
                // The Context is captured here during composition, because the onSelect lambda
                // runs later, outside composition, where LocalContext cannot be read.
                val ctx = LocalContext.current
                // The selected font comes from AppFonts.current, not from a parameter. The choice
                // list covers every AppFont entry, and all entries share the same icon.
                val current = AppFonts.current
                SettingsChoiceRow(
                    icon = Icons.Outlined.TextFields,
                    title = "Font",
                    subtitle = current.label,
                    choices = AppFont.entries.map { SettingsChoice(it, Icons.Outlined.TextFields, it.label) },
                    selected = current,
                    onSelect = { f -> AppFonts.select(ctx, f) },
                )
                // Shows the current font's blurb under the Font row. It is read from the same
                // `current` value, so it matches the subtitle above.
                Text(
                    text = "${current.blurb} · used by the terminal and every code-style label",
                    color = HomeTokens.textDim,
                    fontSize = 11.sp,
                    fontFamily = TerminalTheme.mono,
                    modifier = Modifier.padding(start = 64.dp, end = 14.dp, bottom = 8.dp),
                )
                SettingsRowDivider()
                // The slider covers 50..300 in steps of 5, and the value goes unchanged to
                // onTextScalePercent. The shown value is always the textScalePercent parameter, so
                // it moves only once the caller feeds the new value back.
                SettingsNumberRow(
                    icon = Icons.Outlined.FormatSize,
                    title = "Text size",
                    subtitle = "Scales all app text. 100% is the device default",
                    value = textScalePercent,
                    sliderRange = 50..300,
                    onValue = onTextScalePercent,
                    suffix = "%",
                    step = 5,
                )
                // The sample line is sized as 13 × percent / 100f. For example, 150 gives 1950 /
                // 100f = 19.5sp and 50 gives 6.5sp. The integer product is at most 13 × 300 = 3900
                // before the Float division.
                Text(
                    text = "Terminal-ready — the quick brown fox",
                    color = HomeTokens.textPrimary,
                    fontSize = (13 * textScalePercent / 100f).sp,
                    modifier = Modifier.padding(start = 64.dp, end = 14.dp, bottom = 12.dp),
                )
            }

            Spacer(Modifier.height(14.dp))

            // ---- Icons ----
            MidnightSectionLabel("Icons")
            Spacer(Modifier.height(8.dp))
            // Chip labels are shortened by shortSize. Any label missing from its table is shown in
            // full.
            MidnightChipRow(
                items = IconSize.entries.toList(),
                labelOf = { it.label.shortSize() },
                selected = iconSize,
                onSelect = onIconSize,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
            Spacer(Modifier.height(10.dp))
            // Render the tile with a "PS" monogram at each size.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Draws one preview tile for every IconSize, at that size's tileDp. The row is
                // bottom-aligned, so tiles of different heights sit on a common bottom edge above
                // their labels.
                IconSize.entries.forEach { s ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        LauncherTileIcon(
                            iconSource = "appearance-preview",
                            displayName = null,
                            fallbackLabel = "PS",
                            tileSize = s.tileDp.dp,
                        )
                        Spacer(Modifier.height(4.dp))
                        // Each label gives the tile size in dp, and only the currently selected
                        // IconSize is drawn in the accent colour.
                        Text(
                            text = "${s.tileDp}dp",
                            color = if (s == iconSize) HomeTokens.accent else HomeTokens.textDim,
                            fontSize = 10.sp,
                            fontFamily = TerminalTheme.mono,
                        )
                    }
                }
            }
            MidnightSectionDivider()
            // ---- Cards ----
            Spacer(Modifier.height(10.dp))
            MidnightSectionLabel("Cards")
            Spacer(Modifier.height(8.dp))
            // Picking a chip calls onCardScaleOverride(null) before onCardSize. Choosing a preset
            // therefore always throws away any custom scale rather than keeping both.
            MidnightChipRow(
                items = CardSize.entries.toList(),
                labelOf = { it.label.shortSize() },
                selected = cardSize,
                onSelect = {
                    onCardScaleOverride(null)
                    onCardSize(it)
                },
                modifier = Modifier.padding(horizontal = 20.dp),
            )
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                CardSize.entries.forEach { s ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Each preview box has a fixed width of 84dp and a height of 56 × scale
                        // dp; for example, a scale of 1.5 gives 84dp. The box is clipped before
                        // its background, and the border reuses the same chip-radius shape.
                        Box(
                            modifier = Modifier
                                .width(84.dp)
                                .height((56 * s.scale).dp)
                                .clip(RoundedCornerShape(HomeTokens.chipRadius))
                                .background(HomeTokens.surfaceEnv)
                                .border(1.dp, HomeTokens.hairline, RoundedCornerShape(HomeTokens.chipRadius)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "Preview",
                                color = if (s == cardSize) HomeTokens.accent else HomeTokens.textDim,
                                fontSize = 11.sp,
                                fontFamily = TerminalTheme.mono,
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        // The size label is accented only when the size is chosen and no scale
                        // override is set. While an override exists, no label is highlighted,
                        // although the "Preview" text inside the box still marks the chosen size.
                        Text(
                            text = s.label,
                            color = if (s == cardSize && cardScaleOverride == null) {
                                HomeTokens.accent
                            } else {
                                HomeTokens.textDim
                            },
                            fontSize = 10.sp,
                            fontFamily = TerminalTheme.mono,
                        )
                    }
                }
            }

            MidnightSectionDivider()

            // ---- Layout (icons per row) ----
            Spacer(Modifier.height(10.dp))

            // Columns that fit at the current icon size and screen width.
            val configuration = LocalConfiguration.current
            // Computed from the requested count, the whole screen width from the configuration
            // (not this column's width), and the current icon tile size. This one value feeds the
            // toggle description, the number-row subtitle and GridPreview, so all three always
            // agree.
            val effectiveColumns = HomeGridDensity.effectiveColumns(
                requested = iconColumnCount,
                availableWidthDp = configuration.screenWidthDp.toFloat(),
                iconTileDp = iconSize.tileDp,
            )
            // Starts at 4 and is overwritten on every composition where a manual count is set.
            // Turning Automatic off therefore restores the last manual count, or 4 if the screen
            // opened in automatic mode. remember keeps it only while this screen stays in
            // composition.
            val remembered = remember { mutableIntStateOf(4) }
            // Remember the last manual count so turning Automatic off restores it.
            if (iconColumnCount > 0) remembered.intValue = iconColumnCount
            SettingsGroup(title = "Layout") {
                // An iconColumnCount of 0 means automatic. The toggle sends 0 when switched on,
                // and the number row below is shown only for counts above 0.
                val auto = iconColumnCount == 0
                SettingsToggleRow(
                    icon = Icons.Outlined.AutoAwesome,
                    title = "Automatic icons per row",
                    description = if (auto) {
                        "Fits your screen — showing $effectiveColumns"
                    } else {
                        "Off — you choose the number"
                    },
                    checked = auto,
                    onCheckedChange = { given ->
                        onIconColumnCount(if (given) 0 else remembered.intValue)
                    },
                )
                // The number row appears only for a manual count. In automatic mode, the effective
                // count is shown in the toggle description instead.
                if (iconColumnCount > 0) {
                    SettingsRowDivider()
                    // The subtitle warns when fewer columns fit than were requested; for example,
                    // requesting 10 when only 6 fit shows "Only 6 fit". The slider's 1..24 range
                    // means this row never sends 0, so it cannot switch on automatic mode.
                    SettingsNumberRow(
                        icon = Icons.Outlined.GridView,
                        title = "Icons per row",
                        subtitle = if (effectiveColumns < iconColumnCount) {
                            "Only $effectiveColumns fit at this icon size — shrink icons or rotate to show more"
                        } else {
                            "Showing $effectiveColumns per row"
                        },
                        value = iconColumnCount,
                        sliderRange = 1..24,
                        onValue = onIconColumnCount,
                    )
                }
            }

            // Grid preview: a row of tiles sized to the effective count.
            Spacer(Modifier.height(10.dp))
            // The preview uses the effective count, not the requested one, so it shows what the
            // home grid can actually fit.
            GridPreview(columns = effectiveColumns)
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Maps full size labels to chip letters. "Compact" and "Small" both become "S", and any other
 * label is returned unchanged, so an unlisted size still gets a readable chip.
 */
private fun String.shortSize(): String = when (this) {
    "Compact", "Small" -> "S"
    "Default" -> "M"
    "Large" -> "L"
    "Extra large" -> "XL"
    else -> this
}

/**
 * Returns true only for LIGHT; SYSTEM counts as not light here.
 */
private fun themeModeIsLight(mode: ThemeMode): Boolean = mode == ThemeMode.LIGHT

@Composable
private fun ThemePreviewCard(
    theme: AppTheme,
    selected: Boolean,
    light: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A visual swatch from this theme's palette: terminal background, the
    // chrome/key/accent colours, and a prompt line — so you see the look, not a name.
    val v = ThemeCatalog.variant(theme, light)
    // Each palette value from ThemeCatalog is wrapped in a Compose Color so it can be used for
    // backgrounds and text in the swatch.
    val screen = androidx.compose.ui.graphics.Color(v.screenBg)
    val chrome = androidx.compose.ui.graphics.Color(v.chrome)
    val key = androidx.compose.ui.graphics.Color(v.key)
    val accent = androidx.compose.ui.graphics.Color(v.accent)
    val onScreen = androidx.compose.ui.graphics.Color(v.textPrimary)
    val dim = androidx.compose.ui.graphics.Color(v.textDim)
    // The aurora phase is read from the composition local here and passed to auroraEdge, so the
    // card's edge follows the same phase provided above this screen.
    val auroraPhase = app.zendanix.ui.theme.LocalAuroraPhase.current
    // Modifier order matters here. Clipping before the background rounds the surface, and the
    // border is added only when the card is selected. Putting clickable after clip keeps the press
    // feedback inside the rounded shape, and padding last keeps the 10dp inset inside the click
    // target.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(HomeTokens.surfaceEnv)
            .then(
                if (selected) {
                    Modifier.border(1.dp, HomeTokens.accent, RoundedCornerShape(14.dp))
                } else {
                    Modifier
                },
            )
            // The selected aurora theme shows an animated edge on its card.
            .auroraEdge(
                auroraPhase,
                14.dp,
                enabled = selected && theme.aurora,
            )
            .clickable(
                onClickLabel = "Theme ${theme.label}",
                role = Role.Button,
                onClick = onClick,
            )
            .padding(10.dp),
    ) {
        // A mock terminal screen, 64dp tall, filled with the theme's screen background and rounded
        // at 10dp before the inner 8dp padding.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(screen)
                .padding(8.dp),
        ) {
            Column {
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Three swatches in a fixed order: chrome, key, then accent.
                    SwatchDot(chrome)
                    SwatchDot(key)
                    SwatchDot(accent)
                }
                Spacer(Modifier.height(8.dp))
                // A sample prompt in the theme's primary text colour, followed by a caption in its
                // dim colour, both in the terminal monospace font.
                Text(
                    "Ag →_",
                    color = onScreen,
                    fontSize = 15.sp,
                    fontFamily = TerminalTheme.mono,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    "workstation",
                    color = dim,
                    fontSize = 10.sp,
                    fontFamily = TerminalTheme.mono,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // The theme name switches to the accent colour and medium weight when selected, alongside
        // the accent border added above.
        Text(
            text = theme.label,
            color = if (selected) HomeTokens.accent else HomeTokens.textPrimary,
            fontSize = 13.sp,
            fontFamily = TerminalTheme.mono,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        )
    }
}

@Composable
private fun SwatchDot(color: androidx.compose.ui.graphics.Color) {
    // A fixed 20×12dp rounded block filled with one palette colour; its size does not depend on
    // the card width.
    Box(
        modifier = Modifier
            .width(20.dp)
            .height(12.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(color),
    )
}

@Composable
private fun CustomThemeCard(
    spec: CustomThemeSpec,
    light: Boolean,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onSelect: () -> Unit,
    onEdit: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
) {
    // The palette comes from customThemeVariant with the same `light` flag, so custom previews
    // follow the same LIGHT-only rule as the built-in cards.
    val v = customThemeVariant(spec, light)
    val screen = androidx.compose.ui.graphics.Color(v.screenBg)
    val chrome = androidx.compose.ui.graphics.Color(v.chrome)
    val key = androidx.compose.ui.graphics.Color(v.key)
    val accent = androidx.compose.ui.graphics.Color(v.accent)
    val onScreen = androidx.compose.ui.graphics.Color(v.textPrimary)
    val dim = androidx.compose.ui.graphics.Color(v.textDim)
    // Uses the same frame as the built-in card but without the aurora edge. A tap on the card body
    // runs onSelect.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(HomeTokens.surfaceEnv)
            .then(
                if (selected) {
                    Modifier.border(1.dp, HomeTokens.accent, RoundedCornerShape(14.dp))
                } else {
                    Modifier
                },
            )
            .clickable(onClickLabel = "Theme ${spec.name}", role = Role.Button, onClick = onSelect)
            .padding(10.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(screen)
                .padding(8.dp),
        ) {
            Column {
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    SwatchDot(chrome)
                    SwatchDot(key)
                    SwatchDot(accent)
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "Ag →_",
                    color = onScreen,
                    fontSize = 15.sp,
                    fontFamily = TerminalTheme.mono,
                )
                Spacer(Modifier.height(2.dp))
                // The "custom" caption takes the place of the built-in card's "workstation"
                // caption in the mock screen.
                Text(
                    "custom",
                    color = dim,
                    fontSize = 10.sp,
                    fontFamily = TerminalTheme.mono,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = spec.name,
            color = if (selected) HomeTokens.accent else HomeTokens.textPrimary,
            fontSize = 13.sp,
            fontFamily = TerminalTheme.mono,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        )
        // Each inline action gets an explicit onClickLabel and role for
        // accessibility; Delete is tinted with the danger colour.
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.Start,
        ) {
            // Each action text has its own clickable, so a tap on it runs only that action and not
            // the card's onSelect. The Delete tint is chosen by comparing the label string, so
            // renaming "Delete" in this list would drop the danger colour.
            listOf(
                "Edit" to onEdit,
                "Copy" to onDuplicate,
                "Delete" to onDelete,
            ).forEach { (label, action) ->
                Text(
                    text = label,
                    color = if (label == "Delete") HomeTokens.danger else HomeTokens.textDim,
                    fontSize = 11.sp,
                    fontFamily = TerminalTheme.mono,
                    modifier = Modifier
                        .clickable(onClickLabel = "$label ${spec.name}", role = Role.Button, onClick = action)
                        .padding(top = 4.dp, end = 12.dp, bottom = 2.dp),
                )
            }
        }
    }
}

/**
 * A rendering of the chosen column count: one row of [columns] equal cells,
 * reflecting the effective (possibly auto-fit) count.
 */
@Composable
private fun GridPreview(columns: Int) {
    // Lays the cells out in a single full-width row with 20dp side padding and 6dp gaps.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each cell has weight 1f and aspectRatio 1f, so the cells are squares with side (width −
        // 40dp − 6dp × (n − 1)) / n. A count of 0 leaves the row empty.
        repeat(columns) { i ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(HomeTokens.surfaceApp),
                contentAlignment = Alignment.Center,
            ) {
                // Number the cells only at 8 columns or fewer.
                if (columns <= 8) {
                    // Cells are labelled with their 1-based index, i + 1, in the accent colour.
                    Text(
                        "${i + 1}",
                        color = HomeTokens.accent,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}
