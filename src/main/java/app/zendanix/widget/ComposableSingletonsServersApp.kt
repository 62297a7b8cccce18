/*
 * Keeps four composable label lambdas as stored values, so each is built once and reused; every
 * one is a RowScope extension that emits a single Text tinted HomeTokens.accent.
 */
package app.zendanix.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

// Shared text-button labels used by ServersApp.
object ComposableSingletonsServersApp {
  /**
   * This uppercase label and TERMINAL also set the monospace family from TerminalTheme.
   */
  internal val companionLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "COMPANION",
      color = HomeTokens.accent,
      fontFamily = TerminalTheme.mono,
    )
  }

  /**
   * No fontFamily is given here or for Open Linux, so Text keeps its default font.
   */
  internal val diagnosticsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Diagnostics", color = HomeTokens.accent)
  }

  internal val openLinuxLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Open Linux", color = HomeTokens.accent)
  }

  internal val terminalLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "TERMINAL",
      color = HomeTokens.accent,
      fontFamily = TerminalTheme.mono,
    )
  }
}
