/*
 * Each piece is a stateless composable: values and callbacks come from the caller, and no piece
 * remembers state of its own. Colours and the mono font are read from `TerminalTheme` on each
 * composition. Rounded pieces use 12 or 14 dp corners, and page-level text and dividers mostly
 * inset 20 dp horizontally. Screens put their content inside `MidnightPageScaffold` and add their
 * own scrolling.
 */
package app.zendanix.ui.system

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.ui.theme.TerminalTheme

/*
 * The "Midnight" design kit: the page, card, note, button, chip, radio, switch and text-field
 * pieces every screen draws with. All colours come from TerminalTheme, so they follow the theme.
 */

/** Status of a [MidnightFactRow]: shown as a coloured dot. */
enum class FactState { NEUTRAL, OK, FAIL }

/** A full page: header with a back arrow and [title], then [content] in a column. */
@Composable
fun MidnightPageScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The background is set before the system-bar padding, so it fills behind the status and
    // navigation bars while the header and content stay clear of them.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TerminalTheme.screenBg)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // The start padding is only 4 dp because the back `IconButton` brings its own touch-target
        // space around the arrow.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp, end = 16.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TerminalTheme.textPrimary)
            }
            Text(
                text = title,
                color = TerminalTheme.textPrimary,
                fontFamily = TerminalTheme.mono,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // Content is placed in this `Column` without scrolling, so a screen that can overflow must
        // add `verticalScroll` itself, as the Home applications, Updates and Home launchers
        // screens do.
        content()
    }
}

/** A rounded surface card holding [content] in a column. */
@Composable
fun MidnightCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Clipping comes before the background so the fill follows the 14 dp corners. The border uses
    // the same shape, and the padding comes last so content sits 14 dp inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(TerminalTheme.chrome)
            .border(1.dp, TerminalTheme.divider, RoundedCornerShape(14.dp))
            .padding(14.dp),
        content = content,
    )
}

/** A highlighted message box; [isError] draws it in the danger colour. */
@Composable
fun MidnightBanner(text: String, modifier: Modifier = Modifier, isError: Boolean = false) {
    // One tone serves both states: its fill is drawn at 12% alpha and its border at 40%. Only the
    // error state also recolours the text.
    val tone = if (isError) TerminalTheme.danger else TerminalTheme.accent
    Text(
        text = text,
        color = if (isError) TerminalTheme.danger else TerminalTheme.textPrimary,
        style = MaterialTheme.typography.bodyMedium,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(tone.copy(alpha = 0.12f))
            .border(1.dp, tone.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    )
}

/** A dim explanatory paragraph. */
@Composable
fun MidnightNote(text: String, modifier: Modifier = Modifier, color: Color = TerminalTheme.textDim) {
    // The 20 dp horizontal padding is added after the caller's modifier, so it stacks. For
    // example, `Modifier.padding(12.dp)` from the Home applications screen gives 32 dp on each
    // side and 12 dp top and bottom.
    Text(
        text = text,
        color = color,
        style = MaterialTheme.typography.bodySmall,
        modifier = modifier.padding(horizontal = 20.dp),
    )
}

/** One "label: value" fact with a state dot and an optional [detail] line under it. */
@Composable
fun MidnightFactRow(
    label: String,
    value: String,
    detail: String? = null,
    state: FactState = FactState.NEUTRAL,
    modifier: Modifier = Modifier,
) {
    // Each `FactState` maps to exactly one dot colour. `FAIL` also turns the value text red below.
    val dot = when (state) {
        FactState.OK -> TerminalTheme.runningGreen
        FactState.FAIL -> TerminalTheme.danger
        FactState.NEUTRAL -> TerminalTheme.textDim
    }
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
            Spacer(Modifier.width(10.dp))
            // After the 8 dp dot and the 10 dp spacer, the remaining width is split 40% to the
            // label and 60% to the value, so values line up across stacked rows.
            Text(
                text = label,
                color = TerminalTheme.textDim,
                fontFamily = TerminalTheme.mono,
                fontSize = 13.sp,
                modifier = Modifier.weight(0.4f),
            )
            Text(
                text = value,
                color = if (state == FactState.FAIL) TerminalTheme.danger else TerminalTheme.textPrimary,
                fontFamily = TerminalTheme.mono,
                fontSize = 13.sp,
                modifier = Modifier.weight(0.6f),
            )
        }
        if (detail != null) {
            // The 18 dp start padding equals the 8 dp dot plus the 10 dp spacer, so the detail
            // line starts under the label text.
            Text(
                text = detail,
                color = TerminalTheme.textDim,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 18.dp, top = 2.dp),
            )
        }
    }
}

/** The primary action button. */
@Composable
fun MidnightFilledButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The disabled colours swap the accent fill for `keyAlt` and dim the text, so a disabled
    // primary button reads as inactive.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = TerminalTheme.accent,
            contentColor = TerminalTheme.enterGlyph,
            disabledContainerColor = TerminalTheme.keyAlt,
            disabledContentColor = TerminalTheme.textDim,
        ),
    ) {
        Text(text, fontFamily = TerminalTheme.mono, fontWeight = FontWeight.Medium)
    }
}

/** A secondary (outlined) button; [danger] draws it in the danger colour. */
@Composable
fun MidnightQuietButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
) {
    val tone = if (danger) TerminalTheme.danger else TerminalTheme.textPrimary
    // The border colour depends only on `danger`, not on `enabled`. Disabling the button dims its
    // text but leaves the border as it was.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, if (danger) TerminalTheme.danger.copy(alpha = 0.6f) else TerminalTheme.divider),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = tone,
            disabledContentColor = TerminalTheme.textDim,
        ),
    ) {
        Text(text, fontFamily = TerminalTheme.mono)
    }
}

/** A wrapping row of chips, one per item; the [selected] one is accented. */
@Composable
fun <T> MidnightChipRow(
    items: List<T>,
    labelOf: (T) -> String,
    selected: T?,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Chips wrap onto new lines as needed, with 8 dp between chips and between lines.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items.forEach { item ->
            val on = item == selected
            Text(
                text = labelOf(item),
                color = if (on) TerminalTheme.enterGlyph else TerminalTheme.textPrimary,
                fontFamily = TerminalTheme.mono,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (on) TerminalTheme.accent else TerminalTheme.keyAlt)
                    .border(1.dp, if (on) TerminalTheme.accent else TerminalTheme.divider, RoundedCornerShape(14.dp))
                    .selectable(selected = on, role = Role.Tab, onClick = { onSelect(item) })
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            )
        }
    }
}

/** A radio option with a [title] and an optional [description] under it. */
@Composable
fun MidnightRadioRow(
    selected: Boolean,
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
) {
    // The whole row is the tap target. The `RadioButton` gets a null `onClick`, so it only shows
    // the state and leaves click handling to the row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected,
            onClick = null,
            colors = RadioButtonDefaults.colors(
                selectedColor = TerminalTheme.accent,
                unselectedColor = TerminalTheme.textDim,
            ),
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, color = TerminalTheme.textPrimary, style = MaterialTheme.typography.bodyMedium)
            if (description != null) {
                Text(description, color = TerminalTheme.textDim, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** A themed switch. */
@Composable
fun MidnightSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // A null `onCheckedChange` is passed through, which makes the Material switch display-only.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = TerminalTheme.enterGlyph,
            checkedTrackColor = TerminalTheme.accent,
            uncheckedThumbColor = TerminalTheme.textDim,
            uncheckedTrackColor = TerminalTheme.keyAlt,
            uncheckedBorderColor = TerminalTheme.divider,
        ),
    )
}

/** A single-line themed text field; [placeholder] shows while it is empty. */
@Composable
fun MidnightTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
) {
    // A null `placeholder` gives the field no placeholder slot at all, rather than an empty
    // `Text`. The container keeps the same `keyAlt` fill whether focused or not, and only the
    // border changes to the accent on focus.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = TerminalTheme.mono),
        placeholder = placeholder?.let { { Text(it, color = TerminalTheme.textDim) } },
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TerminalTheme.textPrimary,
            unfocusedTextColor = TerminalTheme.textPrimary,
            focusedBorderColor = TerminalTheme.accent,
            unfocusedBorderColor = TerminalTheme.divider,
            cursorColor = TerminalTheme.accent,
            focusedContainerColor = TerminalTheme.keyAlt,
            unfocusedContainerColor = TerminalTheme.keyAlt,
        ),
    )
}

/** A section heading. */
@Composable
fun MidnightSectionLabel(text: String, modifier: Modifier = Modifier) {
    // The horizontal padding here is 20 dp, the same as `MidnightNote`, so labels and notes line
    // up.
    Text(
        text = text,
        color = TerminalTheme.accent,
        fontFamily = TerminalTheme.mono,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 1.sp,
        modifier = modifier.padding(horizontal = 20.dp, vertical = 4.dp),
    )
}

/** A hairline between page sections. */
@Composable
fun MidnightSectionDivider() {
    // The 20 dp inset matches the notes and labels, and the 10 dp vertical padding spaces the
    // sections above and below.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
        thickness = 1.dp,
        color = TerminalTheme.divider,
    )
}
