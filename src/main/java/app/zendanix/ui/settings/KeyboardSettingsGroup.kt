/*
 * Builds the Keyboard section of the settings screen. Every row reads one field of the collected
 * KeyboardSettings state and writes changes back through KeyboardSettings.update, which then
 * recomposes the group with the new snapshot. The haptic, sound toggle, sound style and volume
 * rows also give an immediate preview through one remembered haptics helper and one remembered
 * sound helper; the sound helper is released when the group leaves composition. The two navigation
 * rows only call the callbacks passed in by the caller.
 */
package app.zendanix.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.Vibration
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import app.zendanix.clipboard.ClipboardHistory
import app.zendanix.keyboard.HapticProfile
import app.zendanix.keyboard.KeyboardHaptics
import app.zendanix.keyboard.KeyboardSettings
import app.zendanix.keyboard.KeyboardSound
import app.zendanix.keyboard.SoundStyle
import app.zendanix.ui.system.SettingsChoice
import app.zendanix.ui.system.SettingsChoiceRow
import app.zendanix.ui.system.SettingsGroup
import app.zendanix.ui.system.SettingsNavRow
import app.zendanix.ui.system.SettingsNumberRow
import app.zendanix.ui.system.SettingsRowDivider
import app.zendanix.ui.system.SettingsToggleRow

@Composable
fun KeyboardSettingsGroup(
    onOpenKeyboardKeys: () -> Unit,
    onOpenKeyboardAltKeys: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current

    // kv is the snapshot for this composition, so any lambda that reads kv sees the values from
    // before its own update call.
    val kv by KeyboardSettings.state.collectAsState()
    // Plain remember with no keys keeps one helper instance for as long as the group stays in
    // composition, so previews never build a new player per tap.
    val haptics = remember { KeyboardHaptics(context) }
    val sound = remember { KeyboardSound(context) }

    // Release the sound player when the Settings screen goes away.
    DisposableEffect(sound) { onDispose { sound.release() } }

    // A divider goes before every row except the first, so the group never starts or ends with a
    // divider.
    SettingsGroup(title = "Keyboard", modifier = modifier) {
        SettingsChoiceRow(
            icon  = Icons.Outlined.Vibration,
            title = "Haptic feedback",
            subtitle = kv.haptic.blurb,
            selected = kv.haptic,
            choices = HapticProfile.entries.map {
                // Each enum entry becomes one choice with the row's icon and its label passed for
                // both text arguments; the list order follows the enum's declaration order.
                SettingsChoice(it, Icons.Outlined.Vibration, it.label, it.label)
            },
            onSelect = { profile ->
                KeyboardSettings.update(context) { s -> s.copy(haptic = profile) }
                // Pop one pulse so the user feels what they selected.
                haptics.preview(profile)
            },
        )

        SettingsRowDivider()

        SettingsToggleRow(
            icon     = Icons.Outlined.VolumeUp,
            title    = "Key sound",
            description = if (kv.soundEnabled) {
                "A tap sound on every key"
            } else {
                "Silent keys"
            },
            checked  = kv.soundEnabled,
            onCheckedChange = { enabled ->
                KeyboardSettings.update(context) { s -> s.copy(soundEnabled = enabled) }
                // Play one tap when the sound is switched on.
                if (enabled) sound.preview(kv.soundStyle, kv.soundVolume)
            },
        )

        // Style and volume only mean something with the sound on.
        if (kv.soundEnabled) {
            // This divider sits inside the condition so that hiding the style and volume rows
            // leaves no doubled divider.
            SettingsRowDivider()

            // The preview uses the style argument rather than kv.soundStyle, because kv still
            // holds the previous style until recomposition.
            SettingsChoiceRow(
                icon  = Icons.Outlined.GraphicEq,
                title = "Sound style",
                subtitle = kv.soundStyle.blurb,
                selected = kv.soundStyle,
                choices = SoundStyle.entries.map {
                    SettingsChoice(it, Icons.Outlined.GraphicEq, it.label, it.label)
                },
                onSelect = { style ->
                    KeyboardSettings.update(context) { s -> s.copy(soundStyle = style) }
                    // Play the newly picked style so the choice is audible.
                    sound.preview(style, kv.soundVolume)
                },
            )

            SettingsRowDivider()

            // With a range of 10..100 and a step of 10, the slider offers ten values: 10, 20 and
            // so on up to 100. The preview uses the volume argument for the same reason the style
            // row uses its style argument.
            SettingsNumberRow(
                icon     = Icons.Outlined.VolumeUp,
                title    = "Sound volume",
                subtitle = "Follows your phone's silent mode",
                value    = kv.soundVolume,
                sliderRange    = 10..100,
                suffix   = "%",
                step     = 10,
                onValue = { volume ->
                    KeyboardSettings.update(context) { s -> s.copy(soundVolume = volume) }
                    sound.preview(kv.soundStyle, volume)
                },
            )
        }

        SettingsRowDivider()

        // This saves what the user copied anywhere else on the phone.
        val history by ClipboardHistory.get(context).items.collectAsState()
        // This toggle only stores the flag. The history list is collected separately, so it can
        // still show saved items while the toggle is off.
        SettingsToggleRow(
            icon = Icons.Outlined.ContentPaste,
            title = "Clipboard history",
            description = "Saves what you copy anywhere on the phone, text and " +
                "pictures, for the Clip key (symbols page). Android only lets " +
                "ZendaNix read a copy while it is open.",
            checked = kv.clipboardHistory,
            onCheckedChange = { enabled ->
                KeyboardSettings.update(context) { s -> s.copy(clipboardHistory = enabled) }
            },
        )
        // The clear row appears whenever any item is saved, whatever the toggle says. Its count
        // includes pinned items, so after clearing, the row stays visible when pinned items
        // remain.
        if (history.isNotEmpty()) {
            SettingsRowDivider()
            SettingsNavRow(
                icon = Icons.Outlined.ContentPaste,
                title = "Clear clipboard history",
                subtitle = "${history.size} saved · pinned items stay",
                onClick = { ClipboardHistory.get(context).clearUnpinned() },
            )
        }

        SettingsRowDivider()

        // For example, zero overrides gives the Defaults text, one gives "1 key customised", and
        // three gives "3 keys customised".
        SettingsNavRow(
            icon     = Icons.Outlined.TouchApp,
            title    = "Long-press keys",
            subtitle = kv.holdOverrides.size.let { n ->
                if (n == 0) "Defaults · choose what holding any key does"
                else "${if (n == 1) "1 key" else "$n keys"} customised"
            },
            onClick  = onOpenKeyboardKeys,
        )

        SettingsRowDivider()

        // The subtitle quotes the current toggle label and then counts the custom buttons, using
        // the same zero, one and many forms as the long-press row.
        SettingsNavRow(
            icon     = Icons.Outlined.TouchApp,
            title    = "Symbols page",
            subtitle = "Key label \"${kv.altToggleLabel}\" · " +
                kv.altKeys.size.let { n -> if (n == 0) "no custom buttons" else "${if (n == 1) "1 custom button" else "$n custom buttons"}" },
            onClick  = onOpenKeyboardAltKeys,
        )
    }
}
