/*
 * Holds the editor's fixed button and title labels as composable lambdas stored in an object, so
 * each val is built once when the object is first accessed and the same instance is reused
 * wherever it is referenced. Every entry wraps a single monospaced Text: accent marks Retry and
 * Save, danger marks Save anyway and Discard, and textDim marks Cancel and Keep editing.
 */
package app.zendanix.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

@Suppress("ktlint", "UNCHECKED_CAST")
internal object ComposableSingletonsEditorScreen {

    /**
     * Retry is the only entry in this object that fixes its size at 13.sp; the others leave
     * fontSize unset, so Material3 Text takes the size from LocalTextStyle wherever they are
     * rendered.
     */
    internal val lambda_retry: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = -669368478,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Retry",
                    color = HomeTokens.accent,
                    fontSize = 13.sp,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    /**
     * Danger-tinted like Discard, while the plain Save below uses accent; the two save labels
     * differ only in text and color.
     */
    internal val lambda_save_anyway: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = -1230222544,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Save anyway",
                    color = HomeTokens.danger,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    internal val lambda_cancel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = 1447304302,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Cancel",
                    color = HomeTokens.textDim,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    internal val lambda_save: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = 1278833000,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Save",
                    color = HomeTokens.accent,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    internal val lambda_discard: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = 451185038,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Discard",
                    color = HomeTokens.danger,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    /**
     * Shares Cancel's textDim tint, which sets it apart from the danger-tinted Discard.
     */
    internal val lambda_keep_editing: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = -333510715,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Keep editing",
                    color = HomeTokens.textDim,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    /**
     * Has no RowScope receiver, so its type fits plain () -> Unit slots such as a dialog title.
     * With color unset, Material3 Text takes it from the text style or LocalContentColor, and at
     * 17.sp it is the largest text in this object.
     */
    internal val lambda_unsaved_changes: @Composable (() -> Unit) =
        composableLambdaInstance(
            key = 654159023,
            tracked = false,
            block = @Composable fun() {
                Text(
                    text = "Unsaved changes",
                    fontSize = 17.sp,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()
}
