/*
 * Shows and edits the keyboard's symbols-page settings: the label of the key that opens the page,
 * and a list of at most ten custom buttons. Every change goes through KeyboardSettings.update, and
 * the screen redraws from KeyboardSettings.state, so the stored settings are the only record of
 * the saved data. The screen itself keeps only editIndex, which decides whether AltKeyEditor is
 * open and which list entry it works on. The editor keeps its own draft state and hands a finished
 * AltKey back through onSave. The screen then writes it into the list and closes the editor.
 */
package app.zendanix.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zendanix.keyboard.AltKey
import app.zendanix.keyboard.DEFAULT_ALT_KEYS
import app.zendanix.keyboard.HoldAction
import app.zendanix.keyboard.KeyCatalog
import app.zendanix.keyboard.KeyHold
import app.zendanix.keyboard.KeyboardSettings
import app.zendanix.keyboard.MAX_ALT_TOGGLE_LENGTH
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.system.MidnightCard
import app.zendanix.ui.system.MidnightChipRow
import app.zendanix.ui.system.MidnightFilledButton
import app.zendanix.ui.system.MidnightNote
import app.zendanix.ui.system.MidnightPageScaffold
import app.zendanix.ui.system.MidnightQuietButton
import app.zendanix.ui.system.MidnightRadioRow
import app.zendanix.ui.system.MidnightSectionLabel
import app.zendanix.ui.system.MidnightSwitch
import app.zendanix.ui.system.MidnightTextField
import app.zendanix.ui.theme.TerminalTheme

/** Sentinel `editIndex` for "adding a new key" rather than editing one. */
private const val NEW = -1

/**
 * Quick choices for the page key label, shown as chips under the text field; picking one stores it
 * unchanged, without the newline and length cleanup that typed input gets.
 */
private val toggleLabelPresets = listOf("?123", "123", "#+=", "Sym", "fn", "\u2318", "\u2726", "\u2630")

/**
 * The symbols page of the on-screen keyboard.
 *
 * Lets the user rename the key that opens the page and keep AT MOST ten custom buttons. Each is
 * either a TYPE key, which types its text and optionally presses Enter, or a COMBO key, which sends
 * a key with Ctrl, Alt and/or Shift held.
 */
@Composable
fun KeyboardAltKeysScreen(onBack: () -> Unit, keyboardBottomInset: Dp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val settings by KeyboardSettings.state.collectAsState()
    val scroll = rememberScrollState()

    // Which button is being edited: null = none, NEW = adding, otherwise an index into the list.
    var editIndex by remember { mutableStateOf<Int?>(null) }

    MidnightPageScaffold(title = "Symbols page", onBack = onBack, modifier = modifier) {
        Column(Modifier.fillMaxWidth().verticalScroll(scroll)) {
            MidnightNote(
                text = "The symbols page opens from the key beside Shift's row. Rename that key, " +
                    "and add up to 10 buttons of your own: each one types text or " +
                    "sends a key combo.",
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
            )

            MidnightSectionLabel("Page key label", modifier = Modifier.padding(top = 6.dp))
            Spacer(Modifier.height(8.dp))
            Column(Modifier.padding(horizontal = 16.dp)) {
                MidnightTextField(
                    value = settings.altToggleLabel,
                    onValueChange = { raw ->
                        val clean = raw.replace("\n", "").take(MAX_ALT_TOGGLE_LENGTH)
                        KeyboardSettings.update(context) {
                            // An emptied field is stored as "?123", never as an empty label, and
                            // because the field reads back from settings it shows "?123" at once;
                            // "a\nb" would be stored as "ab" after the newline is stripped and the
                            // text is cut to MAX_ALT_TOGGLE_LENGTH.
                            it.copy(altToggleLabel = clean.ifEmpty { "?123" })
                        }
                    },
                    placeholder = "?123",
                )
                Spacer(Modifier.height(8.dp))
                MidnightChipRow(
                    items = toggleLabelPresets,
                    labelOf = { it },
                    selected = settings.altToggleLabel,
                    onSelect = { choice ->
                        KeyboardSettings.update(context) { it.copy(altToggleLabel = choice) }
                    },
                )
            }

            MidnightSectionLabel("Custom buttons", modifier = Modifier.padding(top = 18.dp))
            Spacer(Modifier.height(8.dp))

            // Editor (when a button is being added or edited).
            editIndex?.let { index ->
                val existing = settings.altKeys.getOrNull(index)
                AltKeyEditor(
                    existing = existing,
                    canDelete = existing != null,
                    onSave = { key ->
                        KeyboardSettings.update(context) { current ->
                            val next = current.altKeys.toMutableList()
                            // NEW appends and an index still in range replaces in place; any other
                            // index matches neither branch and leaves the list as it was.
                            when {
                                index == NEW -> next.add(key)
                                index in next.indices -> next[index] = key
                            }
                            // take(10) keeps the list at ten even if an append would make it
                            // eleven.
                            current.copy(altKeys = next.take(10))
                        }
                        editIndex = null
                    },
                    onDelete = {
                        KeyboardSettings.update(context) { current ->
                            current.copy(altKeys = current.altKeys.filterIndexed { i, _ -> i != index })
                        }
                        editIndex = null
                    },
                    onClose = { editIndex = null },
                )
                // The editor sits above the chip row, so the chip being edited stays visible
                // beneath it.
                Spacer(Modifier.height(8.dp))
            }

            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The chip whose position equals editIndex is drawn as selected, which ties the
                // open editor to its button.
                settings.altKeys.forEachIndexed { index, key ->
                    AltChip(
                        label = key.label,
                        selected = editIndex == index,
                        onClick = { editIndex = index },
                    )
                }
                // The "+ Add" chip disappears once ten buttons exist, the same cap that onSave
                // enforces.
                if (settings.altKeys.size < 10) {
                    AltChip(label = "+ Add", selected = editIndex == NEW, onClick = { editIndex = NEW })
                }
            }

            if (settings.altKeys.isEmpty()) {
                Text(
                    text = "No custom buttons — the symbols page shows its punctuation row instead.",
                    style = MaterialTheme.typography.bodySmall,
                    color = HomeTokens.textDim,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }

            Spacer(Modifier.height(20.dp))
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // editIndex is cleared before the list is replaced, so the editor is not left
                // pointing at a position that may no longer exist.
                MidnightQuietButton(
                    text = "Reset buttons",
                    onClick = {
                        editIndex = null
                        KeyboardSettings.update(context) {
                            it.copy(altKeys = DEFAULT_ALT_KEYS)
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
                MidnightQuietButton(
                    text = "Remove all",
                    onClick = {
                        editIndex = null
                        KeyboardSettings.update(context) { it.copy(altKeys = emptyList()) }
                    },
                    modifier = Modifier.weight(1f),
                    danger = true,
                )
            }
            // The bottom inset is added to the final gap so the reset buttons can scroll clear of
            // the area that keyboardBottomInset covers.
            Spacer(Modifier.height(24.dp + keyboardBottomInset))
        }
    }
}

/** One tappable key button, selectable while being edited. */
@Composable
private fun AltChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // One shape serves both clip and border, so the outline follows the same rounded corners as
    // the fill.
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .widthIn(min = 44.dp)
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(if (selected) HomeTokens.accentDeep else HomeTokens.surfaceApp)
            .border(1.dp, if (selected) HomeTokens.accent else HomeTokens.hairline, shape)
            .clickable(role = Role.Button, onClickLabel = "Edit $label", onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            fontFamily = TerminalTheme.mono,
            color = if (selected) HomeTokens.onAccentDeep else HomeTokens.textPrimary,
            fontSize = 14.sp,
        )
    }
}

/**
 * Add-or-edit one custom button.
 *
 * Saving requires a label and something to send; a combo with no modifier is rejected, since a
 * bare key is just a tap.
 */
@Composable
private fun AltKeyEditor(
    existing: AltKey?,
    canDelete: Boolean,
    onSave: (AltKey) -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    // Only one of these casts can succeed for an existing key, and both are null for a new one;
    // the other mode's fields then fall back to their defaults below.
    val chord0 = existing?.action as? HoldAction.Chord
    val text0 = existing?.action as? HoldAction.Type

    // Keying remember on existing resets every draft field when another button is opened. Draft
    // fields for both modes are kept, so switching between Type and Combo does not lose what was
    // entered in the other mode.
    var label by remember(existing) { mutableStateOf(existing?.label ?: "") }
    // A new button starts as a "type text" button.
    var isCombo by remember(existing) { mutableStateOf(existing?.action is HoldAction.Chord) }
    var typed by remember(existing) { mutableStateOf(text0?.text ?: "") }
    var enter by remember(existing) { mutableStateOf(text0?.enter ?: false) }
    // A new combo starts as Ctrl with key "C", which already passes the modifier check, so
    // switching to Key combo can be saved right away.
    var ctrl by remember(existing) { mutableStateOf(chord0?.ctrl ?: true) }
    var alt by remember(existing) { mutableStateOf(chord0?.alt ?: false) }
    var shift by remember(existing) { mutableStateOf(chord0?.shift ?: false) }
    var key by remember(existing) { mutableStateOf(chord0?.key ?: "C") }

    // The action is rebuilt from the draft on every recomposition, so Save always sends what is on
    // screen; the text is cut to KeyHold.MAX_TEXT_LENGTH again here.
    val action: HoldAction = if (isCombo) {
        HoldAction.Chord(key = key, ctrl = ctrl, alt = alt, shift = shift)
    } else {
        HoldAction.Type(text = typed.take(KeyHold.MAX_TEXT_LENGTH), enter = enter)
    }
    // Checks run in order and only the first failure shows: a blank label with empty text reports
    // the label. A Type button with no text but Enter on is valid and just presses Enter.
    val problem = when {
        label.isBlank() -> "Give the button a short label."
        !isCombo && typed.isEmpty() && !enter -> "Type some text or turn on Enter."
        // Ctrl, Alt and Shift all off would send a bare key, so at least one of them must be on.
        isCombo && !ctrl && !alt && !shift -> "Pick Ctrl, Alt or Shift — a bare key is just a tap."
        else -> null
    }

    MidnightCard(Modifier.padding(horizontal = 16.dp)) {
        Text(
            text = if (existing == null) "New button" else "Edit  ${existing.label}",
            fontFamily = TerminalTheme.mono,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            color = HomeTokens.textPrimary,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        MidnightTextField(
            value = label,
            onValueChange = { raw -> label = raw.replace("\n", "").take(4) },
            placeholder = "Label (max 4)",
        )
        Spacer(Modifier.height(6.dp))

        MidnightRadioRow(
            title = "Type text",
            selected = !isCombo,
            onClick = { isCombo = false },
            description = "e.g. ~/ or &&, optionally followed by Enter",
        )
        if (!isCombo) {
            Column(Modifier.padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 6.dp)) {
                MidnightTextField(
                    value = typed,
                    onValueChange = { raw -> typed = raw.replace("\n", "").take(KeyHold.MAX_TEXT_LENGTH) },
                    placeholder = "text to type",
                )
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Press Enter after typing",
                        style = MaterialTheme.typography.bodyMedium,
                        color = HomeTokens.textPrimary,
                        modifier = Modifier.weight(1f),
                    )
                    MidnightSwitch(enter, { enter = it })
                }
            }
        }

        MidnightRadioRow(
            title = "Key combo",
            selected = isCombo,
            onClick = { isCombo = true },
            description = "e.g. Ctrl+C, Alt+Backspace",
        )
        if (isCombo) {
            Column(Modifier.padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each toggle flips one of the three draft flags; the chord is assembled from
                    // them at the top of the editor.
                    AltModifierToggle("Ctrl", ctrl) { ctrl = it }
                    AltModifierToggle("Alt", alt) { alt = it }
                    AltModifierToggle("Shift", shift) { shift = it }
                }
                Spacer(Modifier.height(10.dp))
                MidnightChipRow(
                    items = KeyCatalog.comboKeys,
                    labelOf = { it.label },
                    selected = KeyCatalog.comboKey(key) ?: KeyCatalog.comboKeys.first(),
                    onSelect = { picked -> key = picked.name },
                )
            }
        }

        // The reason Save is blocked is shown in the danger colour just above the buttons.
        if (problem != null) {
            Text(
                text = problem,
                style = MaterialTheme.typography.bodySmall,
                color = HomeTokens.danger,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            MidnightQuietButton("Cancel", onClose, Modifier.weight(1f))
            if (canDelete) {
                // Delete appears only when an existing button is being edited, matching canDelete
                // from the caller.
                MidnightQuietButton("Delete", onDelete, Modifier.weight(1f), danger = true)
            }
            MidnightFilledButton(
                text = "Save",
                onClick = { onSave(AltKey(label = label.trim(), action = action)) },
                modifier = Modifier.weight(1f),
                enabled = problem == null,
            )
        }
    }
}

@Composable
private fun AltModifierToggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // Checkbox-role chip that toggles one chord modifier.
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .clip(shape)
            .background(if (on) HomeTokens.accentDeep else HomeTokens.surfaceApp)
            .clickable(role = Role.Checkbox, onClickLabel = label) { onChange(!on) }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            fontFamily = TerminalTheme.mono,
            fontSize = 13.sp,
            color = if (on) HomeTokens.onAccentDeep else HomeTokens.textPrimary,
        )
    }
}
