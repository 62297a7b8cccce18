/*
 * Provides the Remove and Reconnect button labels as composable lambdas held once in an object.
 * Both take a RowScope receiver and fix 13.sp monospaced text. Remove is dimmed with textDim,
 * while Reconnect uses accent and so reads as the primary of the two.
 */
package app.zendanix.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

@Suppress("ktlint", "UNCHECKED_CAST")
internal object ComposableSingletonsFilesAndroid {

    internal val lambda_remove: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = 1723062735,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Remove",
                    color = HomeTokens.textDim,
                    fontSize = 13.sp,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    internal val lambda_reconnect: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = 1626674616,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Reconnect",
                    color = HomeTokens.accent,
                    fontSize = 13.sp,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()
}
