package app.zendanix.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import app.zendanix.ui.theme.TerminalTheme

/**
 * Compose bridge for the custom terminal keyboard deck.
 */
@Composable
public fun TerminalKeyboardDeck(
    keyboardState: KeyboardState,
    dispatcher: TerminalKeyDispatcher,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // remember keeps one haptics and one sound instance across recompositions, so the view's
    // references stay valid.
    val haptics = remember { KeyboardHaptics(context) }
    val sound = remember { KeyboardSound(context) }
    // Keyed on the remembered sound, so release runs once when the deck leaves composition.
    DisposableEffect(sound) {
        onDispose { sound.release() }
    }

    // Collecting as state recomposes on each modifier change, which reruns the update block below.
    val modifiers by keyboardState.modifiers.collectAsState()
    val settings by KeyboardSettings.state.collectAsState()

    // Clipboard overlay visibility. Flips true when the deck opens the
    // clipboard and false when the panel's close callback fires.
    var showClipboard by remember { mutableStateOf(false) }

    // The `AndroidView` fills the deck width; the overlay is drawn as a
    // sibling via `BoxScope.matchParentSize()` so it covers the same footprint
    // without being clipped by the view's own bounds.
    Box(
        modifier = modifier
            .background(TerminalTheme.deck)
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory runs once per view, so values set only there are never re-synced. The update
        // block runs on every recomposition.
        AndroidView(
            modifier = Modifier.fillMaxWidth(),
            factory = { ctx ->
                TerminalKeyboardView(ctx).apply {
                    this.dispatcher = dispatcher
                    this.keyboardState = keyboardState
                    this.haptics = haptics
                    this.sound = sound

                    // Writing Compose state from the view's callback triggers the recomposition
                    // that shows the panel.
                    onOpenClipboard = { showClipboard = true }
                    // Also set in update, because a recomposed caller may pass a new lambda.
                    this.onToggleExpanded = onToggleExpanded
                }
            },
            update = { view ->
                view.onToggleExpanded = onToggleExpanded
                view.setModifierStates(modifiers)
                view.expanded = expanded
                // Sync user-configurable settings to the view.
                view.refreshHolds(settings.holdOverrides)
                view.refreshAltSettings()
                // Re-apply the palette on every update so theme colors and
                // the key radius reach the view.
                val p = app.zendanix.keyboard.TerminalKeyboardView.Palette(
                    deck = TerminalTheme.deck.toArgb(),
                    key = TerminalTheme.key.toArgb(),
                    keyAlt = TerminalTheme.keyAlt.toArgb(),
                    keyPressed = TerminalTheme.keyPressed.toArgb(),
                    keyActive = TerminalTheme.keyActive.toArgb(),
                    accent = TerminalTheme.accent.toArgb(),
                    accentDeep = TerminalTheme.accentDeep.toArgb(),
                    accentBright = TerminalTheme.accentBright.toArgb(),
                    divider = TerminalTheme.divider.toArgb(),
                    textPrimary = TerminalTheme.textPrimary.toArgb(),
                    textDim = TerminalTheme.textDim.toArgb(),
                    enterGlyph = TerminalTheme.enterGlyph.toArgb(),
                    radiusPx = with(density) { TerminalTheme.keyRadius.toPx() },
                )
                view.applyPalette(p)
            },
        )

        // Declared after the AndroidView, so it draws on top of the keys.
        if (showClipboard) {
            ClipboardPanel(
                dispatcher = dispatcher,
                onClose = { showClipboard = false },
                modifier = Modifier.matchParentSize(),
            )
        }
    }
}
