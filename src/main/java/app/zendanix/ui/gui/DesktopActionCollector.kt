/*
 * Turns action names from a flow into desktop session calls or UI state changes.
 */
package app.zendanix.ui.gui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.zendanix.gui.DesktopSessionController

import kotlinx.coroutines.flow.FlowCollector

/**
 * The State delegates are read at each emission, so the latest back and keyboard callbacks run;
 * "details" flips the boolean, and any unrecognised string is ignored without error.
 */
internal fun desktopActionCollector(
    desktop: DesktopSessionController,
    currentOnBackDelegate: State<() -> Unit>,
    currentOnToggleKeyboardDelegate: State<() -> Unit>,
    detailsOpenDelegate: MutableState<Boolean>,
): FlowCollector<String> =
    FlowCollector { action ->
        when (action) {
            "back" -> currentOnBackDelegate.value()
            "stop" -> desktop.stop()
            "keyboard" -> currentOnToggleKeyboardDelegate.value()
            "stop-agents" -> desktop.setAgentControl(false)
            "details" -> detailsOpenDelegate.value = !detailsOpenDelegate.value
        }
    }
