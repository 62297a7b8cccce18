package app.zendanix.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

/**
 * Text contents of the color picker dialog's OK, Reset and Cancel buttons,
 * held as singletons so each lambda is allocated only once.
 */
internal object ComposableSingletonsColorPickerDialog {
  /**
   * Only OK uses the accent color, while Reset and Cancel share the dimmed text color. All three
   * use the terminal monospace font.
   */
  internal val okLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "OK",
      color = HomeTokens.accent,
      fontFamily = TerminalTheme.mono,
    )
  }

  internal val resetLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Reset",
      color = HomeTokens.textDim,
      fontFamily = TerminalTheme.mono,
    )
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      color = HomeTokens.textDim,
      fontFamily = TerminalTheme.mono,
    )
  }
}
