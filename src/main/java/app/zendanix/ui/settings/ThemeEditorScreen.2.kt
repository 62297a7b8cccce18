package app.zendanix.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.settings.AppearanceMotion
import app.zendanix.settings.AuroraAnimSpec
import app.zendanix.settings.CustomThemeSpec
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.system.MidnightFilledButton
import app.zendanix.ui.system.MidnightNote
import app.zendanix.ui.system.MidnightQuietButton
import app.zendanix.ui.system.MidnightSectionDivider
import app.zendanix.ui.system.MidnightSectionLabel
import app.zendanix.ui.system.MidnightSwitch
import app.zendanix.ui.system.MidnightTextField
import app.zendanix.ui.theme.TerminalTheme
import app.zendanix.ui.theme.ThemeCatalog
import app.zendanix.ui.theme.ThemeVariant
import app.zendanix.ui.theme.tokenValue

/**
 * Scrollable body of the theme editor: the live preview, the name, the color tokens,
 * terminal transparency, icon tint, motion and animation settings, a contrast warning,
 * and the apply, save, reset and delete actions.
 */
@Composable
internal fun ThemeEditorPane(
    variant: ThemeVariant,
    isDark: Boolean,
    motion: AppearanceMotion,
    specState: MutableState<CustomThemeSpec>,
    baseVariant: ThemeVariant,
    pickerToken: MutableState<String?>,
    pickerColor: MutableState<Long?>,
    iconTintPickerColor: MutableState<Long?>,
    showIconTintPicker: MutableState<Boolean>,
    animationColorIndex: MutableState<Int?>,
    showAnimationColorPicker: MutableState<Boolean>,
    onApply: (CustomThemeSpec) -> Unit,
    onSave: (CustomThemeSpec) -> Unit,
    spec: CustomThemeSpec?,
    onDelete: (CustomThemeSpec) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(6.dp))
        // Preview of the edited theme.
        AppearancePreviewPanel(
            variant = variant,
            animation = specState.value.animation,
            isDark = isDark,
            animated = motion == AppearanceMotion.ANIMATED,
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
                            .clickable(role = Role.Button) { resetGroup(group, specState) }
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
                    current = Color(tokenValue(variant, key) ?: 0xFF000000L),
                    base = Color(tokenValue(baseVariant, key) ?: 0xFF000000L),
                    overridden = specState.value.overrides.containsKey(key),
                    onEdit = { toggleToken(key, specState, pickerToken, pickerColor) },
                    onReset = { resetToken(key, specState) },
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
                        setIconTintPickerColor(iconTintPickerColor, specState.value.iconTint)
                        setShowPicker(showIconTintPicker, true)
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
                .clickable(role = Role.Switch) { toggleAurora(auroraOn, specState) }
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
            val stopsEffective = anim.colors.ifEmpty { ThemeCatalog.defaultAnimationStops(isDark) }
            stopsEffective.forEachIndexed { index, argb ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button) {
                            // The index refers to the effective list, so with no edits it points
                            // into the default stops rather than the stored list.
                            editColor(index, specState, animationColorIndex, showAnimationColorPicker)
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
                                .clickable(role = Role.Button) { removeColor(index, specState) }
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        )
                    }
                }
            }
            // The cap of eight counts only stored colors. With an empty stored list the count is
            // zero, so Add always shows over the defaults, whatever their number.
            if ((specState.value.animation?.colors?.size ?: 0) < 8) {
                Text(
                    "+ Add color",
                    color = HomeTokens.accent,
                    fontSize = 13.sp,
                    fontFamily = TerminalTheme.mono,
                    modifier = Modifier
                        .clickable(role = Role.Button) { addColor(stopsEffective, specState) }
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
                valueRange = 8f..90f,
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
                valueRange = 0.25f..2.0f,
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
        val textPrimaryContrast = contrastRatio(Color(variant.textPrimary), Color(variant.chrome))
        val onCanvasContrast = contrastRatio(Color(variant.onCanvas), Color(variant.canvas))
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
                MidnightFilledButton("Apply & use", { applyAndUse(onApply, specState) })
            }
            Box(Modifier.weight(1f)) {
                MidnightQuietButton("Save changes", { saveChanges(onSave, specState) })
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
                    MidnightQuietButton("Delete", { deleteTheme(onDelete, spec) }, danger = true)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}
