/*
 * Shows every customizable key as a chip in titled groups and lets the user edit one key's
 * long-press override inline. Tapping a chip stores its id in selectedKeyId. That scrolls the page
 * to the top and shows HoldEditor above the groups. The editor keeps its draft in local state
 * keyed by the key id and builds a HoldAction from it, or null for the default. It checks that
 * draft as the user edits, and Save passes it to KeyboardSettings.setHold, after which the screen
 * clears the selection. The chips and the reset button read holdOverrides from the collected
 * KeyboardSettings state, so they redraw after each write.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import app.zendanix.keyboard.CustomizableKey
import app.zendanix.keyboard.HoldAction
import app.zendanix.keyboard.KeyCatalog
import app.zendanix.keyboard.KeyHold
import app.zendanix.keyboard.KeyboardSettings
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

/**
 * Per-key long-press customization. Every key gets [app.zendanix.keyboard.KeyHold]'s
 * default; this screen lets the user override individual keys with a *type action* (send some
 * text, optionally followed by Enter) or a *combo* (a modifier chord), or turn the hold off
 * entirely. Changes are persisted through [KeyboardSettings].
 *
 * The per-key editor is plain in-flow content that scrolls with the page, and the page bottom
 * clears [keyboardBottomInset] so the last group is never hidden.
 */
@Composable
fun KeyboardKeysScreen(
    onBack: () -> Unit,
    keyboardBottomInset: Dp,
    modifier: Modifier = Modifier,
) {
    // The context is used only for the two KeyboardSettings writes below: the editor's save and
    // the reset-all button.
    val context = LocalContext.current
    // Collecting the state flow recomposes the screen on every emission. The chip markers, the
    // editor's starting action and the reset button therefore all reflect the latest overrides.
    val settings by KeyboardSettings.state.collectAsState()

    // Group the customizable keys once.
    val groups = remember { KeyHold.customizableGroups() }
    // Flattening every group into one map lets a stored id be turned back into its key. If two
    // keys shared an id, associateBy would keep the later one.
    val keysById = remember(groups) {
        groups.flatMap { it.second }.associateBy { it.id }
    }
    // Only the id is held, and null means no editor is shown. Because this is plain remember, the
    // selection lasts only as long as this composition.
    var selectedKeyId by remember { mutableStateOf<String?>(null) }
    // An id with no entry in keysById gives null here, so the editor simply stays hidden.
    val selectedKey = selectedKeyId?.let { keysById[it] }

    // Scroll to the top when a key is selected: the editor sits above the chip grid, and the
    // tapped chip may be far below it.
    val scrollState = rememberScrollState()
    // The effect is keyed on the id, so it restarts on every selection change. Picking another key
    // while the editor is open scrolls up again, and clearing to null restarts the effect but does
    // nothing.
    LaunchedEffect(selectedKeyId) {
        if (selectedKeyId != null) {
            scrollState.animateScrollTo(0)
        }
    }

    MidnightPageScaffold(
        title = "Long-press keys",
        onBack = onBack,
        modifier = modifier,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            MidnightNote(
                text = "Hold a key for about a third of a second, then let go to run its action. " +
                    "Slide off the key to cancel. Keys that have a hold action fire when you " +
                    "release instead of the instant you touch.",
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
            )
            // Inline editor for the selected key, above the key groups.
            if (selectedKey != null) {
                // The editor receives the stored override, or null if the key has none. Saving
                // writes through setHold and then clears the selection, which removes the editor.
                // Cancel only clears the selection.
                HoldEditor(
                    key = selectedKey,
                    action = settings.holdOverrides[selectedKey.id],
                    onSave = { action ->
                        KeyboardSettings.setHold(context, selectedKey.id, action)
                        selectedKeyId = null
                    },
                    onClose = { selectedKeyId = null },
                )
            }
            // Each group is a pair of a section title and its keys, drawn in the order
            // customizableGroups returned them.
            for ((sectionTitle, groupKeys) in groups) {
                MidnightSectionLabel(text = sectionTitle, modifier = Modifier.padding(top = 14.dp))
                Spacer(Modifier.height(8.dp))
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (key in groupKeys) {
                        // Any key with an entry in holdOverrides counts as custom, whatever that
                        // action is. hasBuiltInHold looks only at the key's built-in long-press.
                        KeyChip(
                            key = key,
                            isSelected = selectedKeyId == key.id,
                            hasCustomHold = settings.holdOverrides.containsKey(key.id),
                            hasBuiltInHold = key.builtIn.longPress != null,
                            onClick = { selectedKeyId = key.id },
                        )
                    }
                }
            }
            // The reset button appears only while at least one override exists. It clears the
            // selection first, so the editor does not stay open showing an override that was just
            // wiped.
            if (settings.holdOverrides.isNotEmpty()) {
                Spacer(Modifier.height(20.dp))
                MidnightQuietButton(
                    text = "Reset all keys to default",
                    onClick = {
                        selectedKeyId = null
                        KeyboardSettings.update(context) { it.copy(holdOverrides = emptyMap()) }
                    },
                    modifier = Modifier.padding(horizontal = 16.dp),
                    danger = true,
                )
            }
            // The last spacer adds 24dp on top of the keyboard inset. For example, an inset of
            // 280dp leaves 304dp of empty space below the last group.
            Spacer(Modifier.height(keyboardBottomInset + 24.dp))
        }
    }
}

/**
 * One customizable key: its bare label, with a small dot when the key has a hold action
 * (accent for a custom override, dim for the built-in one). Custom overrides also get an
 * accent border.
 */
@Composable
private fun KeyChip(
    key: CustomizableKey,
    isSelected: Boolean,
    hasCustomHold: Boolean,
    hasBuiltInHold: Boolean,
    onClick: () -> Unit,
) {
    // The same shape is passed to clip and to border, so the accent border follows the rounded
    // corners.
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .widthIn(min = 44.dp)
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(if (isSelected) HomeTokens.accentDeep else HomeTokens.surfaceApp)
            .then(
                if (hasCustomHold) {
                    // Only custom overrides get the border. Built-in holds are marked by the dot
                    // alone.
                    Modifier.border(BorderStroke(1.dp, HomeTokens.accent), shape)
                } else {
                    Modifier
                },
            )
            .clickable(
                onClickLabel = "Edit hold for ${key.label}",
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = key.label,
            color = if (isSelected) HomeTokens.onAccentDeep else HomeTokens.textPrimary,
            fontSize = 14.sp,
            fontFamily = TerminalTheme.mono,
        )
        // The dot appears when either kind of hold exists. Its color is accent when a custom
        // override is present, even if a built-in one also exists, and dim otherwise.
        if (hasCustomHold || hasBuiltInHold) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 4.dp)
                    .size(5.dp)
                    .clip(CircleShape)
                    .background(
                        if (hasCustomHold) HomeTokens.accent else HomeTokens.textDim.copy(alpha = 0.6f),
                    ),
            )
        }
    }
}

/** The editor's selected hold mode; DEFAULT = fall back to the built-in default (no override). */
private enum class HoldMode { DEFAULT, OFF, TYPE, COMBO }

/** The single-key override editor: default / off / type text / key combo. */
@Composable
private fun HoldEditor(
    key: CustomizableKey,
    action: HoldAction?,
    onSave: (HoldAction?) -> Unit,
    onClose: () -> Unit,
) {
    // The as? casts give null for any other action type, so the field defaults below apply.
    val existingType = action as? HoldAction.Type
    val existingCombo = action as? HoldAction.Chord

    // Keying remember on key.id resets the whole draft when a different key is selected. A new
    // action for the same key, while it stays selected, does not reseed these values.
    var mode by remember(key.id) {
        mutableStateOf(
            when (action) {
                null -> HoldMode.DEFAULT
                is HoldAction.Disabled -> HoldMode.OFF
                is HoldAction.Type -> HoldMode.TYPE
                is HoldAction.Chord -> HoldMode.COMBO
            },
        )
    }
    // With no stored Type action, the text starts empty and Enter starts off. That starting draft
    // fails validation until the user adds text or turns on Enter.
    var typedText by remember(key.id) { mutableStateOf(existingType?.text.orEmpty()) }
    var typedEnter by remember(key.id) { mutableStateOf(existingType?.enter ?: false) }
    // Ctrl defaults to true for a fresh combo, so the starting draft of Ctrl plus C passes the
    // bare-letter check below.
    var ctrl by remember(key.id) { mutableStateOf(existingCombo?.ctrl ?: true) }
    var alt by remember(key.id) { mutableStateOf(existingCombo?.alt ?: false) }
    var shift by remember(key.id) { mutableStateOf(existingCombo?.shift ?: false) }
    var comboKeyName by remember(key.id) { mutableStateOf(existingCombo?.key ?: "C") }

    // What Save will persist in the current mode; null in DEFAULT = remove the override.
    val draftAction: HoldAction? = when (mode) {
        HoldMode.DEFAULT -> null
        HoldMode.OFF -> HoldAction.Disabled
        // The text is cut to MAX_TEXT_LENGTH again here. The field already caps it, but a
        // suggestion chip assigns typedText directly.
        HoldMode.TYPE -> HoldAction.Type(text = typedText.take(KeyHold.MAX_TEXT_LENGTH), enter = typedEnter)
        HoldMode.COMBO -> HoldAction.Chord(key = comboKeyName, ctrl = ctrl, alt = alt, shift = shift)
    }
    // Save-time validation, live as the user edits: a do-nothing action can't be saved — an
    // empty type (no text, no Enter) or a bare single character with no modifier would just
    // re-send the typed letter.
    val invalidReason: String? = when (mode) {
        // Text with Enter, Enter alone, or text alone is accepted. For example, empty text with
        // Enter on is a valid Type action.
        HoldMode.TYPE ->
            if (typedText.isEmpty() && !typedEnter) "Type some text or turn on Enter." else null
        // The bare-key rule fires only when no modifier is on and the catalog entry's name is one
        // character long. A longer name, or a name the catalog does not know (the comparison with
        // null is false), can be saved without modifiers.
        HoldMode.COMBO ->
            if (!ctrl && !alt && !shift &&
                KeyCatalog.comboKey(comboKeyName)?.name?.length == 1
            ) {
                "Pick Ctrl, Alt or Shift — a bare letter is just a tap."
            } else {
                null
            }
        else -> null
    }

    // The plain-language "Hold: …" line that tracks the choice as the user edits.
    val descriptionLine = when (mode) {
        // DEFAULT shows the key's built-in hold, described the same way as the Default radio row.
        HoldMode.DEFAULT ->
            "Hold: ${KeyHold.describeBuiltIn(key.builtIn)} (default)"
        HoldMode.OFF ->
            "Hold: nothing — the key fires the instant you touch it"
        // In these two modes draftAction is never null, so orEmpty only satisfies the String type.
        HoldMode.TYPE, HoldMode.COMBO ->
            draftAction?.let { "Hold: ${KeyHold.describe(it)}" }.orEmpty()
    }

    // The editor sits in a surface card on the page.
    MidnightCard(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .padding(bottom = 6.dp),
    ) {
        // The header shows the key label in the same mono font as its chip.
        Text(
            text = "Hold  ${key.label}",
            color = HomeTokens.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = TerminalTheme.mono,
        )
            // What holding this key will do, in the accent color.
            Text(
                text = descriptionLine,
                color = HomeTokens.accentBright,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 2.dp, bottom = 6.dp),
            )
            // The radio rows only change mode. The typed text, the Enter switch and the combo
            // fields keep their values, so switching back to a mode restores what was entered.
            MidnightRadioRow(
                selected = mode == HoldMode.DEFAULT,
                title = "Default",
                description = KeyHold.describeBuiltIn(key.builtIn),
                onClick = { mode = HoldMode.DEFAULT },
            )
            MidnightRadioRow(
                selected = mode == HoldMode.OFF,
                title = "Off",
                description = "Plain tap key — fastest, no hold action",
                onClick = { mode = HoldMode.OFF },
            )
            MidnightRadioRow(
                selected = mode == HoldMode.TYPE,
                title = "Type text",
                description = "e.g. /clear, optionally followed by Enter",
                onClick = { mode = HoldMode.TYPE },
            )
            if (mode == HoldMode.TYPE) {
                Column(
                    modifier = Modifier
                        .padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 6.dp),
                ) {
                    // Newlines are removed before the length cap. For example, pasting "a\nb"
                    // gives "ab", and the cap then applies to the joined text.
                    MidnightTextField(
                        value = typedText,
                        onValueChange = {
                            // Newlines are stripped; the text stays single-line.
                            typedText = it.replace("\n", "").take(KeyHold.MAX_TEXT_LENGTH)
                        },
                        placeholder = "/clear",
                    )
                    Spacer(Modifier.height(8.dp))
                    // Passing typedText as the selection highlights a suggestion only when the
                    // field matches it exactly. Picking one replaces the whole text and leaves the
                    // Enter switch as it is.
                    MidnightChipRow(
                        items = textSuggestions,
                        labelOf = { it },
                        selected = typedText,
                        onSelect = { typedText = it },
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "Press Enter after typing",
                            color = HomeTokens.textPrimary,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f),
                        )
                        // The Enter switch is part of the Type draft and also counts toward
                        // validation, so turning it on alone enables Save.
                        MidnightSwitch(checked = typedEnter, onCheckedChange = { typedEnter = it })
                    }
                }
            }
            MidnightRadioRow(
                selected = mode == HoldMode.COMBO,
                title = "Key combo",
                description = "e.g. Ctrl+W, Alt+Backspace, Shift+Tab",
                onClick = { mode = HoldMode.COMBO },
            )
            if (mode == HoldMode.COMBO) {
                Column(
                    modifier = Modifier
                        .padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 6.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each toggle flips only its own modifier. The three are independent, so
                        // any mix, including none, can be saved unless the bare-letter rule
                        // applies.
                        ModifierToggle(label = "Ctrl", on = ctrl, onChange = { ctrl = it })
                        ModifierToggle(label = "Alt", on = alt, onChange = { alt = it })
                        ModifierToggle(label = "Shift", on = shift, onChange = { shift = it })
                    }
                    Spacer(Modifier.height(10.dp))
                    val keys = KeyCatalog.comboKeys
                    // The fallback to the first catalog key only decides which chip is
                    // highlighted. comboKeyName itself changes only when a chip is picked.
                    val currentKey = KeyCatalog.comboKey(comboKeyName) ?: keys.first()
                    // Keys are stored by name rather than label, so comboKeyName is what goes into
                    // the saved Chord.
                    MidnightChipRow(
                        items = keys,
                        labelOf = { it.label },
                        selected = currentKey,
                        onSelect = { comboKeyName = it.name },
                    )
                }
            }
            // The repeat warning appears only for Type and Combo, and only when the built-in key
            // repeats on hold. The Default and Off modes never show it.
            if (mode != HoldMode.DEFAULT && mode != HoldMode.OFF &&
                KeyHold.repeatsOnHold(key.builtIn)
            ) {
                Text(
                    text = "Heads up: this key repeats while held today. A hold action " +
                        "replaces hold-to-repeat, and the key fires on release.",
                    color = HomeTokens.textDim,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            // The reason is recomputed on every recomposition, so it appears and disappears as the
            // user edits.
            if (invalidReason != null) {
                Text(
                    text = invalidReason,
                    color = HomeTokens.danger,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                MidnightQuietButton(
                    text = "Cancel",
                    onClick = onClose,
                    modifier = Modifier.weight(1f),
                )
                // Save is disabled while invalidReason is set. In DEFAULT mode it passes null,
                // which removes the key's override rather than storing the built-in action.
                MidnightFilledButton(
                    text = "Save",
                    onClick = { onSave(draftAction) },
                    modifier = Modifier.weight(1f),
                    enabled = invalidReason == null,
                )
            }
    }
}

/**
 * One toggleable modifier chip for the combo builder, exposed to accessibility as a
 * checkbox and themed from [HomeTokens]. A click reports the flipped state to [onChange].
 */
@Composable
private fun ModifierToggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // The toggle holds no state of its own. It reports the flipped value, and the parent decides
    // whether it changes, so the chip redraws only when the parent's flag updates.
    Box(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (on) HomeTokens.accentDeep else HomeTokens.surfaceApp)
            .clickable(
                role = Role.Checkbox,
                onClickLabel = label,
                onClick = { onChange(!on) },
            )
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (on) HomeTokens.onAccentDeep else HomeTokens.textPrimary,
            fontSize = 13.sp,
            fontFamily = TerminalTheme.mono,
        )
    }
}

/**
 * These suggestions are offered only in Type mode and all fit well under any text cap, since each
 * is a short command word.
 */
private val textSuggestions: List<String> = listOf("/clear", "/compact", "/help", "clear")
