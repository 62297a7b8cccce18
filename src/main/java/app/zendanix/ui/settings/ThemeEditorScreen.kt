package app.zendanix.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.settings.AppTheme
import app.zendanix.settings.AppearanceMotion
import app.zendanix.settings.AuroraAnimSpec
import app.zendanix.settings.CustomThemeSpec
import app.zendanix.settings.newCustomThemeFrom
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.system.MidnightFilledButton
import app.zendanix.ui.system.MidnightNote
import app.zendanix.ui.system.MidnightPageScaffold
import app.zendanix.ui.system.MidnightQuietButton
import app.zendanix.ui.system.MidnightSectionDivider
import app.zendanix.ui.system.MidnightSectionLabel
import app.zendanix.ui.system.MidnightSwitch
import app.zendanix.ui.system.MidnightTextField
import app.zendanix.ui.theme.AuroraParams
import app.zendanix.ui.theme.TerminalTheme
import app.zendanix.ui.theme.ThemeCatalog
import app.zendanix.ui.theme.ThemeVariant
import app.zendanix.ui.theme.customThemeVariant
import app.zendanix.ui.theme.drawAuroraWashes
import app.zendanix.ui.theme.tokenValue

// Editable theme tokens, grouped by area; each token is a key paired with its label.
private val tokenGroups: List<TokenGroup> = listOf(
    TokenGroup("Accent", "The signature color: buttons, highlights, selected items and links.", listOf(
        "accent" to "Primary accent",
        "accentBright" to "Bright accent",
        "accentDeep" to "Deep accent (filled)",
        "m3Primary" to "Material primary",
    )),
    TokenGroup("Surfaces", "The backgrounds of screens, bars and cards. Lower the transparency bar on any of them to let what is behind show through.", listOf(
        "screenBg" to "App background",
        "chrome" to "Surface",
        "maximizedSurface" to "Maximized plugin page",
        "chromeGradientTop" to "Surface highlight",
        "chromeGradientBottom" to "Surface shade",
        "tabStrip" to "Navigation strip",
        "deck" to "Cards & deck",
    )),
    TokenGroup("Content", "Text and the lines between things. Keep these readable against the surfaces.", listOf(
        "textPrimary" to "Primary text",
        "textDim" to "Secondary text",
        "divider" to "Dividers & borders",
        "onAccentDeep" to "Text on filled buttons",
    )),
    TokenGroup("Keyboard", "The on-screen ZendaNix keyboard. Every key color has a transparency bar, so keys can be glassy.", listOf(
        "key" to "Key",
        "keyAlt" to "Alt key",
        "keyPressed" to "Pressed key",
        "keyActive" to "Active / locked key",
        "enterGlyph" to "Enter glyph",
    )),
    TokenGroup("Terminal", "The terminal itself: its backdrop, background and text colors. Background transparency is the slider above.", listOf(
        "screenBg" to "Behind-terminal backdrop",
        "canvas" to "Terminal background",
        "onCanvas" to "Terminal text",
        "onCanvasDim" to "Terminal dim text",
    )),
    TokenGroup("Status", "Colors that mean something: errors and success.", listOf(
        "danger" to "Error / destructive",
        "runningGreen" to "Success / running",
    )),
)

// Short explanation of where each token's color shows up.
private val tokenHelp: Map<String, String> = mapOf(
    "accent" to "Buttons, links and selection highlights.",
    "accentBright" to "Hover and pressed glow of the accent.",
    "accentDeep" to "Fill of primary buttons.",
    "m3Primary" to "Accent used by system-style controls and switches.",
    "screenBg" to "The very back of every screen.",
    "chrome" to "Top bars, sheets and panels.",
    "maximizedSurface" to "Background of a plugin opened full screen.",
    "chromeGradientTop" to "Light edge at the top of bars.",
    "chromeGradientBottom" to "Shade at the bottom of bars.",
    "tabStrip" to "The bottom navigation strip.",
    "deck" to "Cards, tiles and the keyboard deck.",
    "textPrimary" to "Main text and titles.",
    "textDim" to "Hints, captions and secondary text.",
    "divider" to "Thin lines and card borders.",
    "onAccentDeep" to "Text drawn on top of filled buttons.",
    "key" to "Normal keys.",
    "keyAlt" to "Modifier and symbol keys (Ctrl, Alt, Tab).",
    "keyPressed" to "A key while your finger is on it.",
    "keyActive" to "A latched key, like Ctrl held on.",
    "enterGlyph" to "The Enter arrow on the Enter key.",
    "canvas" to "Terminal background color (see the transparency slider).",
    "onCanvas" to "Terminal text.",
    "onCanvasDim" to "Dimmed terminal text and prompts.",
    "danger" to "Errors and delete buttons.",
    "runningGreen" to "Success and running indicators.",
)

@Composable
internal fun ThemeEditorScreen(
    existing: CustomThemeSpec?,
    baseForNew: AppTheme,
    light: Boolean,
    motionMaster: AppearanceMotion,
    onSave: (CustomThemeSpec) -> Unit,
    onSaveAndUse: (CustomThemeSpec) -> Unit,
    onDelete: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Working copy of the spec being edited, seeded from the existing record or a fresh one
    // derived from baseForNew.
    val specState = remember { mutableStateOf(existing ?: newCustomThemeFrom(baseForNew, "My theme")) }
    // Resolved from the working copy's baseTheme on every composition, so the base defaults shown
    // in the pickers follow the spec's current base.
    val baseVariant = ThemeCatalog.variant(readSpec(specState).baseTheme, light)
    // The variant built from the live working copy, so every edit shows immediately.
    val specVariant = customThemeVariant(readSpec(specState), light)
    // The token whose colour picker is currently open, or null when closed.
    val pickTokenState = remember { mutableStateOf<String?>(null) }
    // Index of the animation stop whose picker is open, or null when closed.
    val pickStopState = remember { mutableStateOf<Int?>(null) }
    // True while the launcher-icon tint picker is open.
    val pickIconTintState = remember { mutableStateOf(false) }
    // Overrides the token picker's reset restores.
    val overridesState = remember { mutableStateOf(readSpec(specState).overrides) }
    // Animation stops the stop picker's reset restores.
    val animationColorsState = remember { mutableStateOf(emptyList<Long>()) }
    // Icon tint the tint picker's reset restores.
    val iconTintState = remember { mutableStateOf<Long?>(null) }
    // Uses the saved name, not the working copy's, so editing the name leaves the title unchanged
    // until the record is reopened.
    val title = existing?.name ?: "New theme"

    MidnightPageScaffold(title = title, onBack = onBack, modifier = modifier) {
        // The content only sets the pick states; the dialogs below react to them. This keeps a
        // single picker source per kind.
        ThemeEditorPane(
            specVariant = specVariant, light = light, motion = motionMaster,
            specState = specState, baseVariant = baseVariant,
            overridesState = overridesState,
            pickTokenState = pickTokenState, iconTintState = iconTintState,
            pickIconTintState = pickIconTintState,
            animationColorsState = animationColorsState,
            pickStopState = pickStopState,
            onSaveAndUse = onSaveAndUse, onSave = onSave,
            spec = existing, onDelete = onDelete,
            scope = this
        )
    }

    // A swatch tap opened a picker for an override token — show it seeded from the *current* value
    // (the override, else the base resolve). Choosing writes the minimal-override delta back into
    // the spec; re-selecting the base value drops the entry so the spec stays minimal.
    val editingToken = readPickToken(pickTokenState)
    if (editingToken != null) {
        // A token missing from every group is labelled with its raw key.
        val entry = tokenGroups.flatMap { it.tokens }.firstOrNull { it.first == editingToken }
        val label = entry?.second ?: editingToken
        // A token the base variant cannot resolve is treated as opaque black.
        val baseTokenArgb = baseVariant.tokenValue(editingToken) ?: 0xFF000000L
        // Without an override or resolved value, the picker opens at the base colour.
        val currentTokenArgb = specVariant.tokenValue(editingToken) ?: baseTokenArgb
        ColorPickerDialog(
            title = label,
            initialArgb = Color(currentTokenArgb),
            defaultArgb = Color(baseTokenArgb),
            chromeArgb = Color(specVariant.chrome),
            hasDefault = true,
            onChange = { picked ->
                // Stored as an unsigned 32-bit ARGB value.
                val argb = picked.toArgb().toLong() and 0xFFFFFFFFL
                val current = readSpec(specState)
                updateSpec(
                    specState,
                    if (argb == baseTokenArgb) {
                        // Picking the base value removes the entry. Removing an absent key leaves
                        // the map unchanged.
                        current.copy(overrides = current.overrides - editingToken)
                    } else {
                        // Adds the entry, or replaces an earlier override for the same token.
                        current.copy(overrides = current.overrides + (editingToken to argb))
                    },
                )
            },
            onDismiss = { writePickToken(pickTokenState, null) },
            onReset = {
                updateSpec(specState, readSpec(specState).copy(overrides = readOverrides(overridesState)))
                writePickToken(pickTokenState, null)
            },
        )
    }

    // The launcher-icon tint swatch opened a picker.
    if (readPickIconTint(pickIconTintState)) {
        // With no tint set, the picker opens at this fixed fallback colour.
        val initialTint = readSpec(specState).iconTint ?: 0xFF8FD694L
        ColorPickerDialog(
            title = "Launcher icon tint",
            initialArgb = Color(initialTint),
            defaultArgb = Color(readSpec(specState).iconTint ?: 0xFF8FD694L),
            chromeArgb = Color(specVariant.chrome),
            hasDefault = true,
            onChange = { picked ->
                updateSpec(specState, readSpec(specState).copy(iconTint = picked.toArgb().toLong() and 0xFFFFFFFFL))
            },
            onDismiss = { writePickIconTint(pickIconTintState, false) },
            onReset = {
                updateSpec(specState, readSpec(specState).copy(iconTint = readIconTint(iconTintState)))
                writePickIconTint(pickIconTintState, false)
            },
        )
    }

    // An animation-palette swatch opened a picker for stop[i]; an index past the palette just
    // closes it.
    val stopIndex = readPickStop(pickStopState)
    if (stopIndex != null) {
        // An absent or empty palette falls back to the catalog stops, so the indices match the
        // swatches that were shown.
        val palette = readSpec(specState).animation?.colors
            ?.takeIf { it.isNotEmpty() }
            ?: ThemeCatalog.defaultAnimationStops(light)
        // Clearing the index here triggers a recomposition with no dialog.
        if (stopIndex >= palette.size) {
            writePickStop(pickStopState, null)
        } else {
            // onChange rebuilds from the same palette as above and pads any missing slot with
            // opaque black. With a 3-stop default and index 1, the result is 3 stops with stop 1
            // replaced, stored as an explicit list.
            ColorPickerDialog(
                title = "Animation color ${stopIndex + 1}",
                initialArgb = Color(palette[stopIndex]),
                defaultArgb = Color(ThemeCatalog.defaultAnimationStops(light).getOrElse(stopIndex) { palette[stopIndex] }),
                chromeArgb = Color(specVariant.chrome),
                hasDefault = false,
                onChange = { picked ->
                    val argb = picked.toArgb().toLong() and 0xFFFFFFFFL
                    val current = readSpec(specState).animation?.colors ?: emptyList()
                    val updated = (if (current.isEmpty()) ThemeCatalog.defaultAnimationStops(light) else current)
                        .toMutableList()
                    while (updated.size <= stopIndex) updated.add(0xFF000000L)
                    updated[stopIndex] = argb
                    val spec = readSpec(specState)
                    updateSpec(specState, spec.copy(animation = (spec.animation ?: AuroraAnimSpec()).copy(colors = updated)))
                },
                onDismiss = { writePickStop(pickStopState, null) },
                onReset = {
                    val spec = readSpec(specState)
                    updateSpec(
                        specState,
                        spec.copy(
                            animation = spec.animation?.copy(
                                colors = readAnimationColors(animationColorsState),
                            ),
                        ),
                    )
                    writePickStop(pickStopState, null)
                },
            )
        }
    }
}

/**
 * Reading .value during composition subscribes the screen to changes in that state.
 */
private fun readSpec(state: MutableState<CustomThemeSpec>): CustomThemeSpec = state.value

private fun readPickToken(state: MutableState<String?>): String? = state.value

private fun readOverrides(state: MutableState<Map<String, Long>>): Map<String, Long> = state.value

private fun readPickIconTint(state: MutableState<Boolean>): Boolean = state.value

private fun writePickIconTint(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIconTint(state: MutableState<Long?>): Long? = state.value

private fun readPickStop(state: MutableState<Int?>): Int? = state.value

private fun readAnimationColors(state: MutableState<List<Long>>): List<Long> = state.value

private fun updateSpec(state: MutableState<CustomThemeSpec>, value: CustomThemeSpec) {
    state.value = value
}

private fun writePickToken(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writePickStop(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setIconTintPickerColor(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun updateStopsSnapshot(state: MutableState<List<Long>>, value: List<Long>) {
    state.value = value
}

private fun updateIndex(state: MutableState<Int?>, value: Int) {
    state.value = value
}

private fun updateOverridesSnapshot(state: MutableState<Map<String, Long>>, value: Map<String, Long>) {
    state.value = value
}

private fun openTokenPicker(state: MutableState<String?>, value: String) {
    state.value = value
}

/**
 * Scrollable body of the theme editor: the live preview, the name, the color tokens,
 * terminal transparency, icon tint, motion and animation settings, a contrast warning,
 * and the apply, save, reset and delete actions.
 */
@Composable
internal fun ThemeEditorPane(
    specVariant: ThemeVariant,
    light: Boolean,
    motion: AppearanceMotion,
    specState: MutableState<CustomThemeSpec>,
    baseVariant: ThemeVariant,
    overridesState: MutableState<Map<String, Long>>,
    pickTokenState: MutableState<String?>,
    iconTintState: MutableState<Long?>,
    pickIconTintState: MutableState<Boolean>,
    animationColorsState: MutableState<List<Long>>,
    pickStopState: MutableState<Int?>,
    onSaveAndUse: (CustomThemeSpec) -> Unit,
    onSave: (CustomThemeSpec) -> Unit,
    spec: CustomThemeSpec?,
    onDelete: (String) -> Unit,
    scope: ColumnScope,
) {
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(6.dp))
        // Preview of the edited theme.
        AppearancePreviewPanel(
            variant = specVariant,
            spec = specState.value.animation,
            light = light,
            motionAllowed = motion == AppearanceMotion.ANIMATED,
            modifier = Modifier.padding(horizontal = 20.dp),
        )
        Spacer(Modifier.height(4.dp))
        // The count is the number of override entries, so each customized token adds one,
        // whichever group it is in.
        Text(
            "Based on ${specState.value.baseTheme.label} · ${specState.value.overrides.size} color(s) customized",
            color = HomeTokens.textDim,
            fontSize = 11.sp,
            fontFamily = TerminalTheme.mono,
            modifier = Modifier.padding(horizontal = 20.dp),
        )

        // ---- Name -------------------------------------------------------------
        MidnightSectionLabel("Name")
        SectionHelp("What this theme is called in the theme list.")
        // Every keystroke goes through updateSpec with a copied spec, so the name is never edited
        // in place.
        MidnightTextField(
            value = specState.value.name,
            onValueChange = { updateSpec(specState, specState.value.copy(name = it)) },
            placeholder = "Theme name",
            modifier = Modifier.padding(horizontal = 20.dp),
        )

        // ---- Token groups -----------------------------------------------------
        for (group in tokenGroups) {
            MidnightSectionDivider()
            Spacer(Modifier.height(10.dp))
            // Reset shows when at least one token of this group has an override, not only when all
            // do.
            val groupResettable = group.tokens.any { specState.value.overrides.containsKey(it.first) }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                MidnightSectionLabel(group.title, Modifier.weight(1f))
                if (groupResettable) {
                    Text(
                        "Reset",
                        color = HomeTokens.accent,
                        fontSize = 12.sp,
                        fontFamily = TerminalTheme.mono,
                        modifier = Modifier
                            .clickable(role = Role.Button) { removeTokenOverrides(group, specState) }
                            .padding(horizontal = 20.dp, vertical = 6.dp),
                    )
                } else {
                    // This stands in for the Reset link's right padding, so labels keep the same
                    // inset whether or not Reset is shown.
                    Spacer(Modifier.width(20.dp))
                }
            }
            SectionHelp(group.blurb)
            for ((key, label) in group.tokens) {
                // A token with no value in a variant falls back to opaque black (0xFF000000) for
                // both the current and base swatches.
                ColorTokenRow(
                    label = label,
                    help = tokenHelp[key].orEmpty(),
                    value = Color(specVariant.tokenValue(key) ?: 0xFF000000L),
                    base = Color(baseVariant.tokenValue(key) ?: 0xFF000000L),
                    overridden = specState.value.overrides.containsKey(key),
                    onClick = { snapshotOverridesAndPickToken(key, specState, overridesState, pickTokenState) },
                    onReset = { removeOverride(key, specState) },
                )
            }
        }

        MidnightSectionDivider()
        Spacer(Modifier.height(10.dp))
        MidnightSectionLabel("Terminal transparency")
        SectionHelp("How see-through the terminal background is. 100% is solid; lower values let the theme background show behind your text.")
        // A null terminalOpacity means solid, so the slider and label start at 1f (100%) when
        // there is no override.
        val opacity = specState.value.terminalOpacity ?: 1f
        Text(
            "Background opacity — ${(opacity * 100f).let { "%.0f".format(it) }}%",
            color = HomeTokens.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 20.dp),
        )
        // Values at or above 0.995 are written as null, and null reads back as 1f above. Dragging
        // to 99.6% therefore snaps the stored value to "solid" and the label shows 100%.
        Slider(
            value = opacity,
            onValueChange = { v ->
                // Near-full opacity is stored as "no override".
                updateSpec(specState, specState.value.copy(terminalOpacity = if (v >= 0.995f) null else v))
            },
            valueRange = 0f..1f,
            colors = SliderDefaults.colors(
                thumbColor = HomeTokens.accent,
                activeTrackColor = HomeTokens.accent,
                inactiveTrackColor = HomeTokens.hairline,
            ),
            modifier = Modifier.padding(horizontal = 12.dp).fillMaxWidth(),
        )

        MidnightSectionDivider()
        Spacer(Modifier.height(10.dp))
        // Launcher icon tint: one color over every launcher icon. Null = the default per-theme icons.
        MidnightSectionLabel("Icons")
        SectionHelp("Optionally paint every launcher icon one color. Leave it on default to keep the icons as designed.")
        val tintColor = specState.value.iconTint
        // The picker color is seeded from the current tint, which may be null, before the picker
        // is shown. It therefore opens on the stored value, not on a previous pick.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(
                    role = Role.Button,
                    onClickLabel = "Edit launcher icon tint",
                    onClick = {
                        setIconTintPickerColor(iconTintState, specState.value.iconTint)
                        writePickIconTint(pickIconTintState, true)
                    },
                )
                .padding(horizontal = 20.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Launcher icon tint", color = HomeTokens.textPrimary, style = MaterialTheme.typography.bodyMedium)
                Text(
                    tintColor?.let { hexOf(Color(it)) } ?: "default — the packaged per-theme icons",
                    color = HomeTokens.textDim,
                    fontSize = 11.sp,
                    fontFamily = TerminalTheme.mono,
                )
            }
            // The reset glyph only appears when a tint is set. Clearing it stores null, which
            // returns to the default per-theme icons.
            if (tintColor != null) {
                Text(
                    "↺",
                    color = HomeTokens.accent,
                    fontSize = 16.sp,
                    fontFamily = TerminalTheme.mono,
                    modifier = Modifier
                        .clickable(role = Role.Button, onClickLabel = "Reset icon tint") {
                            updateSpec(specState, specState.value.copy(iconTint = null))
                        }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
                Spacer(Modifier.width(10.dp))
            }
            // Swatch: the tint color when set, the ambient surface when not.
            Box(
                Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .then(
                        if (tintColor != null) Modifier.background(Color(tintColor))
                        else Modifier.background(HomeTokens.surfaceEnv),
                    )
                    .border(1.dp, if (tintColor != null) HomeTokens.accent else HomeTokens.hairline, RoundedCornerShape(8.dp)),
            )
        }

        MidnightSectionDivider()
        Spacer(Modifier.height(10.dp))
        // Motion section: the aurora animation lives inside the theme spec; off means
        // `animation == null`.
        MidnightSectionLabel("Motion")
        SectionHelp("Turn the moving aurora background on or off for this theme. The app-wide Motion setting can still switch animation off for everyone.")
        // The row click passes the value captured at this composition, so it and the switch both
        // flip from the same state.
        val auroraOn = specState.value.animation != null
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(role = Role.Switch) { applyAnimationToggle(auroraOn, specState) }
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Animated background",
                    color = HomeTokens.textPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    "The aurora wash layer — continuous, never restarting.",
                    color = HomeTokens.textDim,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(4.dp))
            // Turning the switch on builds a new default AuroraAnimSpec. Because off stores null,
            // earlier colors, speed and intensity are not brought back.
            MidnightSwitch(checked = auroraOn, onCheckedChange = { on ->
                updateSpec(specState, specState.value.copy(animation = if (on) AuroraAnimSpec() else null))
            })
        }

        // The sliders read from this snapshot but write through specState.value.animation, so each
        // change lands on the latest spec. If aurora is off by then, the ?.copy leaves animation
        // null.
        val anim = specState.value.animation
        if (anim != null) {
            MidnightSectionDivider()
            Spacer(Modifier.height(10.dp))
            MidnightSectionLabel("Animation")

            // Colors: the gradient stops. An empty list means the default stops.
            Text(
                "Colors",
                color = HomeTokens.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
            // With no stored colors, the rows list the default stops for the current dark or light
            // mode. The editor shows and edits those stops even though the spec holds an empty
            // list.
            val stopsEffective = anim.colors.ifEmpty { ThemeCatalog.defaultAnimationStops(light) }
            stopsEffective.forEachIndexed { index, argb ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button) {
                            // The index refers to the effective list, so with no edits it points
                            // into the default stops rather than the stored list.
                            snapshotStopsAndIndex(index, specState, animationColorsState, pickStopState)
                        }
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(30.dp)
                            .clip(CircleShape)
                            .background(Color(argb))
                            .border(1.dp, HomeTokens.hairline, CircleShape),
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        "Color ${index + 1}",
                        color = HomeTokens.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // Remove only exists for an edited list, and never below two stops.
                    if (specState.value.animation?.colors?.isNotEmpty() == true && stopsEffective.size > 2) {
                        Text(
                            "Remove",
                            color = HomeTokens.danger,
                            fontSize = 12.sp,
                            fontFamily = TerminalTheme.mono,
                            modifier = Modifier
                                .clickable(role = Role.Button) { removeStop(index, specState) }
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        )
                    }
                }
            }
            // The cap of eight counts only stored colors. With an empty stored list the count is
            // zero, so Add always shows over the defaults, whatever their number.
            if ((specState.value.animation?.colors?.size ?: 0) < AuroraAnimSpec.MAX_STOPS) {
                Text(
                    "+ Add color",
                    color = HomeTokens.accent,
                    fontSize = 13.sp,
                    fontFamily = TerminalTheme.mono,
                    modifier = Modifier
                        .clickable(role = Role.Button) { addStop(stopsEffective, specState) }
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                )
            }

            // The label rounds to whole seconds and calls 20 s itself lively, since the test is
            // inclusive.
            Spacer(Modifier.height(8.dp))
            // Speed: cycle period 8–90 s; 20 s or less reads as lively.
            Text(
                "Speed — ${"%.0f".format(anim.periodSeconds)}s per cycle " +
                    if (anim.periodSeconds <= 20f) "(lively)" else "(calm)",
                color = HomeTokens.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
            // The slider limits the period to 8–90 s. The value is stored unrounded, so 12.37 s is
            // kept and shown as "12s".
            Slider(
                value = anim.periodSeconds,
                onValueChange = { v ->
                    updateSpec(specState, specState.value.copy(animation = specState.value.animation?.copy(periodSeconds = v)))
                },
                valueRange = AuroraAnimSpec.MIN_PERIOD_SECONDS..AuroraAnimSpec.MAX_PERIOD_SECONDS,
                colors = SliderDefaults.colors(
                    thumbColor = HomeTokens.accent,
                    activeTrackColor = HomeTokens.accent,
                    inactiveTrackColor = HomeTokens.hairline,
                ),
                modifier = Modifier.padding(horizontal = 12.dp).fillMaxWidth(),
            )

            // Intensity: 0.25–2.0, shown as a percentage.
            Text(
                "Intensity — ${"%.0f".format(anim.intensity * 100f)}%",
                color = HomeTokens.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
            // The range 0.25–2.0 shows as 25%–200%; 1.0 reads as 100%.
            Slider(
                value = anim.intensity,
                onValueChange = { v ->
                    updateSpec(specState, specState.value.copy(animation = specState.value.animation?.copy(intensity = v)))
                },
                valueRange = AuroraAnimSpec.MIN_INTENSITY..AuroraAnimSpec.MAX_INTENSITY,
                colors = SliderDefaults.colors(
                    thumbColor = HomeTokens.accent,
                    activeTrackColor = HomeTokens.accent,
                    inactiveTrackColor = HomeTokens.hairline,
                ),
                modifier = Modifier.padding(horizontal = 12.dp).fillMaxWidth(),
            )
        }

        // Both pairs must reach 3:1. The note reports the lower ratio, so ratios of 4.2 and 2.5
        // show "2.5:1".
        val textPrimaryContrast = contrastRatio(Color(specVariant.textPrimary), Color(specVariant.chrome))
        val onCanvasContrast = contrastRatio(Color(specVariant.onCanvas), Color(specVariant.canvas))
        val lowContrast = textPrimaryContrast < 3f || onCanvasContrast < 3f

        // The warning only informs; the apply and save buttons stay enabled whatever the contrast.
        if (lowContrast) {
            Spacer(Modifier.height(8.dp))
            MidnightNote(
                "Low text contrast detected (${"%.1f".format(minOf(textPrimaryContrast, onCanvasContrast))}:1) — text may be hard to read. Your choice is kept.",
            )
        }

        Spacer(Modifier.height(14.dp))

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Apply & use and Save changes share the row at equal width.
            Box(Modifier.weight(1f)) {
                MidnightFilledButton("Apply & use", { notifySpecSelected(onSaveAndUse, specState) })
            }
            Box(Modifier.weight(1f)) {
                MidnightQuietButton("Save changes", { notifySpecChanged(onSave, specState) })
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.weight(1f)) {
                // Clears every color override and restores a fresh default animation only when the
                // base theme has aurora, else turns it off. Name, opacity and icon tint survive
                // because copy keeps them.
                MidnightQuietButton("Reset all", {
                    updateSpec(
                        specState,
                        specState.value.copy(
                            overrides = emptyMap(),
                            animation = if (specState.value.baseTheme.aurora) AuroraAnimSpec() else null,
                        ),
                    )
                })
            }
            // Delete only appears when a spec was passed in. Without it, Reset all is the only
            // weighted child and takes the full row.
            if (spec != null) {
                Box(Modifier.weight(1f)) {
                    MidnightQuietButton("Delete", { invokeWithId(onDelete, spec) }, danger = true)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

// Draws a small sample preview for a theme variant and, when motion is allowed,
// an animated aurora wash behind it.
@Composable
private fun AppearancePreviewPanel(
    variant: ThemeVariant,
    spec: AuroraAnimSpec?,
    light: Boolean,
    motionAllowed: Boolean,
    modifier: Modifier = Modifier,
) {
    // The wash is only drawn when there is a spec and motion is allowed.
    val animated = (spec != null) && motionAllowed
    // A null spec leaves params null. A spec with no colours falls back to the catalogue's default
    // stops for the current light or dark mode.
    val params = spec?.let {
        AuroraParams(
            stops = it.colors.ifEmpty { ThemeCatalog.defaultAnimationStops(light) },
            periodSeconds = it.periodSeconds,
            intensity = it.intensity,
        )
    }
    // When there is no spec, the period falls back to 26 seconds so the phase call always gets a
    // value, even though nothing is drawn with it.
    val phase = rememberPreviewPhase(animated, params?.periodSeconds ?: AuroraAnimSpec.DEFAULT_PERIOD_SECONDS)
    // Keyed on params, so the colour list is rebuilt only when params changes, not on every
    // recomposition.
    val stopColors = remember(params) {
        (params?.stops ?: emptyList()).map { Color(it) }
    }
    // With no spec the alpha is 0. The wash is drawn only when animated is true, which also
    // requires a spec.
    val washAlpha = params?.washAlpha(light) ?: 0f
    // The same shape is used for clip and border so the outline follows the clipped corners.
    val outlineShape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(outlineShape)
            .background(Color(variant.screenBg))
            .border(1.dp, Color(variant.divider), outlineShape),
    ) {
        // Mini tab strip
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(variant.tabStrip))
                .padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Index 0 takes the accent colour to mark it as the active tab; the others use the dim
            // text colour.
            listOf("Home", "Terminal", "Files").forEachIndexed { i, label ->
                Text(
                    text = label,
                    fontFamily = TerminalTheme.mono,
                    fontSize = 11.sp,
                    color = Color(if (i == 0) variant.accent else variant.textDim),
                )
            }
        }
        // Preview body: optional aurora wash behind the sample cards.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp),
            ) {
                // The Canvas is the first child of the Box, so the wash draws underneath the
                // sample cards that follow it.
                if (animated) {
                    Canvas(modifier = Modifier.fillMaxWidth().height(150.dp)) {
                        drawAuroraWashes(this, phase.value, stopColors, washAlpha)
                    }
                }
                Column(modifier = Modifier.padding(10.dp)) {
                    // Sample deck card
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(variant.deck))
                            .border(1.dp, Color(variant.divider), RoundedCornerShape(10.dp))
                            .padding(8.dp),
                    ) {
                        Text(
                            text = "workstation",
                            fontFamily = TerminalTheme.mono,
                            fontSize = 12.sp,
                            color = Color(variant.textPrimary),
                        )
                        Text(
                            text = "2 sessions · online",
                            fontFamily = TerminalTheme.mono,
                            fontSize = 10.sp,
                            color = Color(variant.textDim),
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // Keyboard row preview: key / keyAlt / keyPressed + accent enter + status LEDs
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        // The three key fills share the primary text colour for their glyphs, so
                        // only the backgrounds differ.
                        listOf(
                            "A" to variant.key,
                            "⌥" to variant.keyAlt,
                            "⇧" to variant.keyPressed,
                        ).forEach { (glyph, bg) ->
                            Box(
                                modifier = Modifier
                                    .size(30.dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(Color(bg)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(glyph, fontFamily = TerminalTheme.mono, fontSize = 12.sp, color = Color(variant.textPrimary))
                            }
                        }
                        Box(
                            modifier = Modifier
                                .size(30.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(variant.accent)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The enter key sits on the accent fill, so its glyph uses the
                            // separate enterGlyph colour.
                            Text("⏎", fontFamily = TerminalTheme.mono, fontSize = 12.sp, color = Color(variant.enterGlyph))
                        }
                        // The weighted spacer takes the leftover width, pushing the two status
                        // dots to the row's right edge.
                        Spacer(Modifier.weight(1f))
                        // The green dot shows the running colour and the next dot shows the danger
                        // colour.
                        Box(Modifier.size(14.dp).clip(CircleShape).background(Color(variant.runningGreen)))
                        Spacer(Modifier.width(6.dp))
                        Box(Modifier.size(14.dp).clip(CircleShape).background(Color(variant.danger)))
                    }
                    Spacer(Modifier.height(8.dp))
                    // Terminal canvas strip
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(variant.canvas))
                            .padding(8.dp),
                    ) {
                        Text(
                            "Ag →_ ls ~/projects",
                            fontFamily = TerminalTheme.mono, fontSize = 12.sp,
                            color = Color(variant.onCanvas),
                        )
                        Text(
                            "zendanix  ·  ready",
                            fontFamily = TerminalTheme.mono, fontSize = 10.sp,
                            color = Color(variant.onCanvasDim),
                        )
                    }
                }
            }
        }
    }
}

// Preview animation phase in [0, 1) that advances each frame while active,
// completing one cycle every periodSeconds.
@Composable
private fun rememberPreviewPhase(active: Boolean, periodSeconds: Float): State<Float> {
    val phase = remember { mutableFloatStateOf(0.35f) }
    // When active turns false, the effect is cancelled and the phase stays at its last value.
    if (active) {
        LaunchedEffect(active, periodSeconds) {
            // The first frame only sets the baseline, so the first step covers one frame interval
            // instead of the raw clock value.
            var last = withFrameNanos { it }
            while (true) {
                val now = withFrameNanos { it }
                val dt = (now - last) / 1e9
                // With a 2 s period, a 16 ms frame adds 0.008, and the modulo wraps the phase back
                // into [0, 1).
                phase.floatValue = (phase.floatValue + (dt / periodSeconds).toFloat()) % 1f
                last = now
            }
        }
    }
    return phase
}

// Dimmed help paragraph shown under a settings section.
@Composable
private fun SectionHelp(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = HomeTokens.textDim,
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 6.dp)
    )
}

@Suppress("LongParameterList", "LongMethod")
@Composable
private fun ColorTokenRow(
    label: String,
    help: String,
    value: Color,
    base: Color,
    overridden: Boolean,
    onClick: () -> Unit,
    onReset: () -> Unit,
) {
    // The whole row is one button, so screen readers announce "Edit" plus the label.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                role = Role.Button,
                onClickLabel = "Edit $label",
                onClick = onClick,
            )
            .padding(horizontal = 20.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                label,
                color = HomeTokens.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Skips the help line when empty, so no blank gap is left.
            if (help.isNotEmpty()) {
                Text(
                    help,
                    color = HomeTokens.textDim,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Rounds to whole percent, so an alpha of 0.502 shows as 50.
            val opacityPct = "%.0f".format(value.alpha * 100)
            Text(
                "${hexOf(value)} · $opacityPct% opaque",
                color = HomeTokens.textDim,
                fontSize = 11.sp,
                fontFamily = TerminalTheme.mono,
            )
        }
        // The reset glyph appears only for overridden tokens and has its own click target, so
        // tapping it resets instead of opening the editor.
        if (overridden) {
            Text(
                "↺",
                modifier = Modifier
                    .clickable(
                        role = Role.Button,
                        onClickLabel = "Reset $label",
                        onClick = onReset,
                    )
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = HomeTokens.accent,
                fontSize = 16.sp,
                fontFamily = TerminalTheme.mono,
            )
        }
        Spacer(Modifier.width(10.dp))
        // An accent border marks an overridden token; otherwise a hairline border.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(8.dp))
                // Grey backdrop so translucent values stay visible
                .background(Color(0xFF8A8F98))
                // Overlays the color the picker actually wrote (including
                // alpha) on top of that backdrop
                .background(value)
                .border(
                    width = 1.dp,
                    color = if (overridden) HomeTokens.accent else HomeTokens.hairline,
                    shape = RoundedCornerShape(8.dp),
                ),
        )
    }
}

/**
 * Picks the preset at the position the new stop will take, so a list holding 2 stops gets
 * auroraStops[2]; an empty list gets the first preset. Once the list is as long as auroraStops,
 * every new stop gets the fixed fallback color.
 */
private fun nextStopColor(stops: List<Long>): Long {
    val idx = stops.size
    val preset = ThemeCatalog.auroraStops.getOrNull(idx)
    return preset ?: 0xFF4FD1B0L
}

// Private helper functions used by the theme editor screen.
// They apply edits to the custom theme state: removing token overrides, toggling animation,
// and managing the animation color stops.

private fun notifySpecChanged(
    onSpecChanged: (CustomThemeSpec) -> Unit,
    specState: MutableState<CustomThemeSpec>,
) {
    onSpecChanged(specState.value)
}

private fun notifySpecSelected(
    onSpecSelected: (CustomThemeSpec) -> Unit,
    specState: MutableState<CustomThemeSpec>,
) {
    onSpecSelected(specState.value)
}

// ── State updates ────────────────────────────────────────────────────────────

// Switching off a running animation clears it; switching it on starts from the default spec.
private fun applyAnimationToggle(
    wasEnabled: Boolean,
    specState: MutableState<CustomThemeSpec>,
) {
    val s = specState.value
    updateSpec(
        specState,
        s.copy(
            animation = if (wasEnabled) {
                null
            } else {
                AuroraAnimSpec()
            },
        ),
    )
}

private fun snapshotStopsAndIndex(
    index: Int,
    specState: MutableState<CustomThemeSpec>,
    stopsState: MutableState<List<Long>>,
    sheetIndexState: MutableState<Int?>,
) {
    // No animation, or null colors, snapshots an empty list.
    val colors = specState.value.animation?.colors.orEmpty()
    updateStopsSnapshot(stopsState, colors)
    updateIndex(sheetIndexState, index)
}

private fun removeStop(
    index: Int,
    specState: MutableState<CustomThemeSpec>,
) {
    val anim = specState.value.animation ?: return
    val colors = anim.colors?.toMutableList() ?: return
    // Throws IndexOutOfBoundsException unless index is within 0 until colors.size. A spec with no
    // animation, or with null colors, returns earlier and is left unchanged.
    colors.removeAt(index)
    val s = specState.value
    updateSpec(specState, s.copy(animation = anim.copy(colors = colors)))
}

private fun addStop(
    initialStops: List<Long>,
    specState: MutableState<CustomThemeSpec>,
) {
    val s = specState.value
    // With no stops yet, the list is seeded from initialStops before appending, so three initial
    // stops on an empty spec give four. The appended color always comes from initialStops, not
    // from the current list.
    val colors = (s.animation?.colors ?: emptyList()).ifEmpty { initialStops } + nextStopColor(initialStops)
    // Adding a stop while animation is off creates a default spec, which also switches animation
    // on.
    val anim = s.animation?.copy(colors = colors) ?: AuroraAnimSpec(colors = colors)
    updateSpec(specState, s.copy(animation = anim))
}

private fun invokeWithId(
    callback: (String) -> Unit,
    spec: CustomThemeSpec,
) {
    callback(spec.id)
}

private fun snapshotOverridesAndPickToken(
    token: String,
    specState: MutableState<CustomThemeSpec>,
    overridesSnapshotState: MutableState<Map<String, Long>>,
    pickTokenState: MutableState<String?>,
) {
    updateOverridesSnapshot(overridesSnapshotState, specState.value.overrides)
    openTokenPicker(pickTokenState, token)
}

private fun removeOverride(
    token: String,
    specState: MutableState<CustomThemeSpec>,
) {
    val s = specState.value
    updateSpec(specState, s.copy(overrides = s.overrides - token))
}

private fun removeTokenOverrides(
    group: TokenGroup,
    specState: MutableState<CustomThemeSpec>,
) {
    val s = specState.value
    var overrides = s.overrides
    // Only token names are used. Names without an override leave the map unchanged.
    for ((name, _) in group.tokens) {
        overrides = overrides - name
    }
    updateSpec(specState, s.copy(overrides = overrides))
}
