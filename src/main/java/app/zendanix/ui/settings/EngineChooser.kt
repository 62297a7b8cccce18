/*
 * Renders two settings rows: a two-way terminal-engine picker and a toggle for agent desktop
 * control. The picker holds the stored preference in Compose state and writes each choice back
 * through GuestEngines. Whenever the selection changes, it recomputes the engine actually in use
 * and its last self-test failure, and folds both into one caption. The toggle takes its starting
 * state from the session controller's root filesystem and flips only when the controller reports
 * success.
 */
package app.zendanix.ui.settings

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.zendanix.gui.DesktopAgentControl
import app.zendanix.gui.DesktopSessionController
import app.zendanix.runtime.GuestEngine
import app.zendanix.runtime.GuestEngines
import app.zendanix.ui.system.SettingsChoice
import app.zendanix.ui.system.SettingsChoiceRow
import app.zendanix.ui.system.SettingsToggleRow

/**
 * Terminal-engine picker. Persists via [GuestEngines]; the chosen
 * engine is used for new tabs.
 */
@Composable
fun EngineChooser(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The preference is read from storage only on first composition; after that this state drives
    // the selected segment, and onSelect keeps storage in step.
    val selection = remember { mutableStateOf(GuestEngines.preference(context)) }
    val shipped = remember { GuestEngines.isShipped(context) }
    // Keyed on the selection, so picking a segment asks GuestEngines again which engine is active;
    // the result can differ from the preference.
    val active = remember(selection.value) { GuestEngines.select(context) }
    val failure = remember(selection.value) { GuestEngines.lastFailure(context) }
    // The label follows the active engine rather than the selection, so choosing Fast still reads
    // Compatible when PSX is not active.
    val designName = if (active == GuestEngine.PSX) "Fast" else "Compatible"
    // The engine explanations go into a compact caption line under the
    // title rather than before the choice segments.
    val caption = when {
        // Checked first, so an unshipped build shows this line even when a failure was also
        // recorded.
        !shipped -> "Fast engine unavailable on this device (arm64 only) — using Compatible"
        // The failure detail appears only while Fast is the stored preference and a failure text
        // exists; choosing Compatible hides it.
        selection.value == "psx" && failure.isNotEmpty() ->
            "Fast failed its self-test here, so Compatible is in use: $failure"
        else -> "In use for new tabs: $designName.\n" +
            "Fast: much quicker builds, git and grep, but a few rare programs " +
            "may misbehave.\n" +
            "Compatible: works with nearly everything, but file-heavy work is " +
            "much slower."
    }
    SettingsChoiceRow(
        icon = Icons.Outlined.Terminal,
        title = "Terminal engine",
        subtitle = caption,
        choices = listOf(
            SettingsChoice(
                value = "psx",
                icon = Icons.Outlined.Bolt,
                label = "Fast",
            ),
            SettingsChoice(
                value = "proot",
                icon = Icons.Outlined.Shield,
                label = "Compatible",
            ),
        ),
        selected = selection.value,
        onSelect = remember(context) {
            { value ->
                selection.value = value
                // The state is set before the write, and changing it re-runs the keyed remember
                // blocks above on the next composition.
                GuestEngines.setPreference(context, value)
            }
        },
        modifier = modifier,
    )
}

/**
 * Toggle that lets MCP agents in the Linux environment control the
 * desktop. The state only changes when the controller accepts it.
 */
@Composable
fun AgentControlToggle(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val controller = remember { DesktopSessionController.forContext(context) }
    val enabled = remember {
        // Read once when first composed, so a change to agent control made elsewhere is not
        // reflected until this leaves and re-enters composition.
        mutableStateOf(DesktopAgentControl.isEnabled(controller.rootfs))
    }
    SettingsToggleRow(
        icon = Icons.Outlined.Terminal,
        title = "AI agents can control the desktop",
        description = "Lets Claude, Codex and other MCP agents in this Linux " +
            "environment see the desktop, click, type and read its " +
            "clipboard. The toolbar shows when one is active.",
        checked = enabled.value,
        onCheckedChange = remember(controller) {
            { wanted ->
                if (controller.setAgentControl(wanted)) enabled.value = wanted
            }
        },
        modifier = modifier,
    )
}
