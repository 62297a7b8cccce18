/*
 * Keeps the Done button label as a RowScope composable lambda created once in an object. It
 * renders accent-tinted monospaced text and leaves fontSize unset, so its size follows
 * LocalTextStyle wherever it is placed.
 */
package app.zendanix.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

@Suppress("ktlint", "UNCHECKED_CAST")
internal object ComposableSingletonsOpenWithDefaultDialog {

    internal val lambda_done_1: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = 612501760,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Done",
                    color = HomeTokens.accent,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()
}
