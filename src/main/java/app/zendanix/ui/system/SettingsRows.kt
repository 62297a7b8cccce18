/*
 * Lays out settings screens in Compose: SettingsGroup draws a labelled, rounded chrome card, and
 * its ColumnScope content is a stack of rows with SettingsRowDivider between them. Every row type
 * builds its header through the private RowLayout (icon, title, optional subtitle, trailing slot),
 * so spacing and colours are shared. The rows keep no state of their own. Checked, selected and
 * value come from the caller, and each change is only reported through a callback, so the caller
 * must store it and recompose for the row to move.
 */
package app.zendanix.ui.system

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.ui.theme.TerminalTheme
import kotlin.math.roundToInt

/*
 * Settings rows: a titled group holding rows (navigation, toggle, choice, number) separated by
 * SettingsRowDivider. Colours come from TerminalTheme.
 */

/** A titled group: the [title] as an eyebrow over a rounded surface holding the rows. */
@Composable
fun SettingsGroup(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = modifier.fillMaxWidth()) {
        // The title is drawn above the card, outside its clip and background.
        MidnightSectionLabel(title)
        Spacer(Modifier.height(6.dp))
        // Padding comes before clip and background, so the card is inset 16dp on each side and
        // only that inset area is rounded and filled.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(TerminalTheme.chrome),
            content = content,
        )
    }
}

/** The hairline between rows of a [SettingsGroup]. */
@Composable
fun SettingsRowDivider() {
    // The 54dp start inset matches RowLayout: 16dp row padding + 22dp icon + 16dp spacer = 54. The
    // line therefore starts under the titles rather than under the icons.
    HorizontalDivider(
        modifier = Modifier.padding(start = 54.dp),
        thickness = 1.dp,
        color = TerminalTheme.divider,
    )
}

/** Icon, title and a secondary line, with [trailing] content at the end. */
@Composable
private fun RowLayout(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    modifier: Modifier,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The caller's modifier comes first, so a clickable or toggleable it carries covers the padded
    // area too, not just the content.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = TerminalTheme.accent, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(16.dp))
        // Weight 1f takes all the width left after the icon and the trailing content, which keeps
        // the trailing content at the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, color = TerminalTheme.textPrimary, style = MaterialTheme.typography.bodyLarge)
            // A null subtitle and an empty one both skip the second line.
            if (!subtitle.isNullOrEmpty()) {
                Text(subtitle, color = TerminalTheme.textDim, style = MaterialTheme.typography.bodySmall)
            }
        }
        trailing()
    }
}

/** A tappable row that leads somewhere (chevron at the end). */
@Composable
fun SettingsNavRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole row is the click target; the chevron has no click and no content description of
    // its own.
    RowLayout(icon, title, subtitle, modifier.clickable(role = Role.Button, onClick = onClick)) {
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = TerminalTheme.textDim,
        )
    }
}

/** A row with a switch; the whole row toggles. */
@Composable
fun SettingsToggleRow(
    icon: ImageVector,
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row itself is the toggleable with Role.Switch, so a tap anywhere on it calls
    // onCheckedChange with the opposite of checked.
    RowLayout(
        icon, title, description,
        modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
    ) {
        Spacer(Modifier.width(12.dp))
        // The switch gets no handler and only shows checked; the row's toggleable reports the
        // change.
        MidnightSwitch(checked = checked, onCheckedChange = null)
    }
}

/**
 * A title and caption over a segmented choice: one segment per choice (icon and label), the
 * [selected] one accented. The selected choice's extra text, when it has one, shows under it.
 */
@Composable
fun <T> SettingsChoiceRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    choices: List<SettingsChoice<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // The header gets a plain Modifier, so only the segments below respond to taps.
        RowLayout(icon, title, subtitle, Modifier)
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            choices.forEach { choice ->
                val on = choice.value == selected
                // Each segment has weight 1f, so the choices split the width equally. Selection
                // uses ==, so T needs value equality: every choice equal to selected is accented,
                // and if none is, no segment is. Clip comes before background and selectable,
                // which keeps the fill and ripple inside the rounded shape. Padding after
                // selectable makes the whole segment the touch target, and tapping an already
                // selected segment still calls onSelect.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (on) TerminalTheme.accent else TerminalTheme.keyAlt)
                        .border(1.dp, if (on) TerminalTheme.accent else TerminalTheme.divider, RoundedCornerShape(12.dp))
                        .selectable(selected = on, role = Role.RadioButton, onClick = { onSelect(choice.value) })
                        .padding(vertical = 8.dp, horizontal = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A selected segment draws its icon and label in enterGlyph over the accent
                    // fill; the others use textPrimary over keyAlt.
                    val tint = if (on) TerminalTheme.enterGlyph else TerminalTheme.textPrimary
                    Icon(choice.icon, contentDescription = null, tint = tint, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.height(2.dp))
                    Text(choice.label, color = tint, fontSize = 12.sp, fontWeight = if (on) FontWeight.Medium else FontWeight.Normal)
                }
            }
        }
        // Only the first choice equal to selected supplies the caption. A null text, or no match
        // at all, shows nothing.
        choices.firstOrNull { it.value == selected }?.text?.let { text ->
            Text(
                text,
                color = TerminalTheme.textDim,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            )
        }
    }
}

/** An integer slider row over [sliderRange] in steps of [step], showing the value and [suffix]. */
@Composable
fun SettingsNumberRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    value: Int,
    sliderRange: IntRange,
    onValue: (Int) -> Unit,
    modifier: Modifier = Modifier,
    suffix: String = "",
    step: Int = 1,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // The header's trailing slot shows the value followed by the suffix; for example, 30 with
        // suffix "s" reads "30s".
        RowLayout(icon, title, subtitle, Modifier) {
            Text(
                "$value$suffix",
                color = TerminalTheme.accent,
                fontFamily = TerminalTheme.mono,
                fontSize = 14.sp,
            )
        }
        // A step below 1 is raised to 1, so neither the snap nor the steps count ever divides by
        // zero.
        val stepSize = step.coerceAtLeast(1)
        // A range whose last is below its first gives a span of 0 rather than a negative count.
        val span = (sliderRange.last - sliderRange.first).coerceAtLeast(0)
        // With range 10..50 and step 10, span 40 gives steps = 40 / 10 - 1 = 3 inner stops, so the
        // thumb lands on 10, 20, 30, 40 and 50. A raw value of 27.4 snaps to 10 + round(17.4 / 10)
        // * 10 = 30. onValue fires only when the snapped value differs from value, so dragging
        // within one stop sends nothing. The 54dp start padding lines the track up with the
        // titles.
        Slider(
            value = value.coerceIn(sliderRange).toFloat(),
            onValueChange = { raw ->
                val snapped = sliderRange.first + ((raw - sliderRange.first) / stepSize).roundToInt() * stepSize
                val next = snapped.coerceIn(sliderRange)
                if (next != value) onValue(next)
            },
            valueRange = sliderRange.first.toFloat()..sliderRange.last.toFloat(),
            steps = (span / stepSize - 1).coerceAtLeast(0),
            colors = SliderDefaults.colors(
                thumbColor = TerminalTheme.accent,
                activeTrackColor = TerminalTheme.accent,
                inactiveTrackColor = TerminalTheme.keyAlt,
            ),
            modifier = Modifier.padding(start = 54.dp, end = 16.dp, bottom = 8.dp),
        )
    }
}
