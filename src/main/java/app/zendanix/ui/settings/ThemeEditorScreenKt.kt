package app.zendanix.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import app.zendanix.settings.AppTheme
import app.zendanix.settings.AppearanceMotion
import app.zendanix.settings.AuroraAnimSpec
import app.zendanix.settings.CustomThemeSpec
import app.zendanix.settings.newCustomThemeFrom
import app.zendanix.ui.system.MidnightPageScaffold
import app.zendanix.ui.theme.ThemeCatalog
import app.zendanix.ui.theme.customThemeVariant
import app.zendanix.ui.theme.tokenValue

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
        themeEditorContent(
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
        val baseTokenArgb = tokenValue(baseVariant, editingToken) ?: 0xFF000000L
        // Without an override or resolved value, the picker opens at the base colour.
        val currentTokenArgb = tokenValue(specVariant, editingToken) ?: baseTokenArgb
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
                writeSpec(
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
                writeSpec(specState, readSpec(specState).copy(overrides = readOverrides(overridesState)))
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
                writeSpec(specState, readSpec(specState).copy(iconTint = picked.toArgb().toLong() and 0xFFFFFFFFL))
            },
            onDismiss = { writePickIconTint(pickIconTintState, false) },
            onReset = {
                writeSpec(specState, readSpec(specState).copy(iconTint = readIconTint(iconTintState)))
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
                    writeSpec(specState, spec.copy(animation = (spec.animation ?: AuroraAnimSpec()).copy(colors = updated)))
                },
                onDismiss = { writePickStop(pickStopState, null) },
                onReset = {
                    val spec = readSpec(specState)
                    writeSpec(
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
