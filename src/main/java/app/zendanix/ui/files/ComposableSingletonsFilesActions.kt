/*
 * Collects the labels for the file actions' confirm and dismiss buttons as composable lambdas
 * stored in an object, so each val keeps a single instance for the object's lifetime. Every entry
 * takes a RowScope receiver, which matches Row-based button content slots, and renders one
 * monospaced Text. Accent marks Create and Extract, danger marks Delete, Replace and one Cancel,
 * and textDim marks the other Cancels. Entries with equal content are still separate vals, each
 * named for its action.
 */
package app.zendanix.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

/**
 * Each entry passes tracked = false and its own fixed key, and no two keys in this object are
 * equal, even between entries whose text and style match exactly.
 */
@Suppress("ktlint", "UNCHECKED_CAST")
internal object ComposableSingletonsFilesActions {

    /**
     * Only this Cancel and lambda_cancel_zip fix 13.sp; the other labels inherit size from the
     * enclosing text style.
     */
    internal val lambda_cancel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = 2128483441,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Cancel",
                    color = HomeTokens.textDim,
                    fontSize = 13.sp,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    internal val lambda_delete: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = 1217312818,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Delete",
                    color = HomeTokens.danger,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    /**
     * Identical in text and style to lambda_cancel_new, lambda_cancel_rename,
     * lambda_cancel_extract_or_clipboard, lambda_cancel_replace and lambda_cancel_compress. Changing
     * one restyles only the call sites that reference that name.
     */
    internal val lambda_cancel_multi_delete: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = 1635201520,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Cancel",
                    color = HomeTokens.textDim,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    /**
     * Same text and danger tint as lambda_delete; only the val and its key differ, so restyling
     * one Delete leaves the other unchanged.
     */
    internal val lambda_delete_multi: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = -1542391183,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Delete",
                    color = HomeTokens.danger,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    internal val lambda_cancel_new: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = -1698371725,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Cancel",
                    color = HomeTokens.textDim,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    /**
     * Accent-tinted, the constructive counterpart of the textDim lambda_cancel_new.
     */
    internal val lambda_create: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = -169404647,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Create",
                    color = HomeTokens.accent,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    internal val lambda_cancel_rename: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = 194061851,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Cancel",
                    color = HomeTokens.textDim,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    /**
     * Extract is accent-tinted like Create, unlike Replace, which uses danger even though both
     * confirm an action.
     */
    internal val lambda_extract: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = 514295585,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Extract",
                    color = HomeTokens.accent,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    internal val lambda_cancel_extract_or_clipboard: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = -408871841,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Cancel",
                    color = HomeTokens.textDim,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    /**
     * Unlike every other Cancel in this object, this one is tinted danger rather than textDim.
     * Changing lambda_cancel's color or size does not affect it, because the two share no code.
     */
    internal val lambda_cancel_zip: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = -2118238663,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Cancel",
                    color = HomeTokens.danger,
                    fontSize = 13.sp,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    /**
     * Danger-tinted like both Delete labels and paired by name with lambda_cancel_replace. A
     * Material3 Text with only color and fontFamily set takes its size and weight from
     * LocalTextStyle.
     */
    internal val lambda_replace: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = -722186974,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Replace",
                    color = HomeTokens.danger,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    internal val lambda_cancel_replace: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = -358720476,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Cancel",
                    color = HomeTokens.textDim,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    internal val lambda_cancel_compress: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = 1815558533,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Cancel",
                    color = HomeTokens.textDim,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()
}
