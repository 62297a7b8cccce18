package app.zendanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.zendanix.keyboard.KeyboardState
import app.zendanix.keyboard.LocalKeyboardState
import app.zendanix.keyboard.TerminalKeyDispatcher
import app.zendanix.keyboard.TerminalKeyboardDeck

/**
 * The on-screen key deck under the terminal, shown while [ExternalKeyboardViewModel] says so: the
 * user's on-screen keyboard setting is on and no hardware keyboard is attached (or the user asked
 * for it). Keys go to the selected session through [dispatcher].
 */
@Composable
fun TerminalKeyboardHost(
    viewModel: ExternalKeyboardViewModel,
    onscreenKeyboardEnabled: Boolean,
    modifier: Modifier = Modifier,
    keyboardState: KeyboardState = LocalKeyboardState.current,
    dispatcher: TerminalKeyDispatcher = remember(keyboardState) { TerminalKeyDispatcher(keyboardState) },
) {
    LaunchedEffect(onscreenKeyboardEnabled) { viewModel.onUserPreferenceChanged(onscreenKeyboardEnabled) }
    val show by viewModel.showOnscreenKeyboard.collectAsState()
    var expanded by rememberSaveable { mutableStateOf(true) }
    if (show) {
        TerminalKeyboardDeck(keyboardState, dispatcher, expanded, { expanded = !expanded }, modifier)
    }
}
