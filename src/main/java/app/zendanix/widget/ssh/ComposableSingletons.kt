/*
 * Holds four prebuilt composable labels for row-scoped content slots, each drawing one fixed text
 * in the home accent color.
 */
package app.zendanix.widget.ssh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

/**
 * Each lambda is created once with the object and shared by all callers.
 */
object ComposableSingletons {
    internal val openLinuxLabel: @Composable() (RowScope.() -> Unit) = {
        Text(
            text = "Open Linux",
            color = HomeTokens.accent,
        )
    }

    internal val diagnosticsLabel: @Composable() (RowScope.() -> Unit) = {
        Text(
            text = "Diagnostics",
            color = HomeTokens.accent,
        )
    }

    /**
     * Uppercase text in the terminal monospace font, matching openLinuxMonoLabel rather than the
     * plain labels.
     */
    internal val terminalLabel: @Composable() (RowScope.() -> Unit) = {
        Text(
            text = "TERMINAL",
            color = HomeTokens.accent,
            fontFamily = TerminalTheme.mono,
        )
    }

    internal val openLinuxMonoLabel: @Composable() (RowScope.() -> Unit) = {
        Text(
            text = "OPEN LINUX",
            color = HomeTokens.accent,
            fontFamily = TerminalTheme.mono,
        )
    }
}
