/*
 * Supplies the files screen's fixed labels and icons as composable lambdas created once in an
 * object. The RowScope entries (Diagnostics, Retry, All) are 13.sp texts shaped for button
 * content. The plain () -> Unit entries pair 14.sp texts with 18.dp outlined icons. Accent tints
 * Add Android folder and Import file along with their icons, while New folder and New file use
 * textPrimary text with textDim icons.
 */
package app.zendanix.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.NoteAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

@Suppress("ktlint", "UNCHECKED_CAST")
internal object ComposableSingletonsFilesScreen {

    internal val lambda_diagnostics: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = -954659914,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "Diagnostics",
                    color = HomeTokens.accent,
                    fontSize = 13.sp,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    /**
     * Identical in text, color and size to the Retry in ComposableSingletonsEditorScreen. It is
     * still a separate val with its own key, so either label can change without affecting the
     * other.
     */
    internal val lambda_retry: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = -144611988,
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
     * The trailing … is a single ellipsis character rather than three dots, so any search or
     * comparison against this text must use that character.
     */
    internal val lambda_add_android_folder: @Composable (() -> Unit) =
        composableLambdaInstance(
            key = 268506994,
            tracked = false,
            block = @Composable fun() {
                Text(
                    text = "Add Android folder…",
                    color = HomeTokens.accent,
                    fontSize = 14.sp,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    /**
     * Same CreateNewFolder image and 18.dp size as lambda_new_folder_icon, differing only in its
     * accent tint. Setting contentDescription = null marks it decorative, so accessibility
     * services skip it and any spoken meaning has to come from nearby text.
     */
    internal val lambda_create_folder_icon: @Composable (() -> Unit) =
        composableLambdaInstance(
            key = -976635761,
            tracked = false,
            block = @Composable fun() {
                Icon(
                    imageVector = Icons.Outlined.CreateNewFolder,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = HomeTokens.accent,
                )
            },
        ).asSlot()

    internal val lambda_new_folder: @Composable (() -> Unit) =
        composableLambdaInstance(
            key = 1054356486,
            tracked = false,
            block = @Composable fun() {
                Text(
                    text = "New folder",
                    color = HomeTokens.textPrimary,
                    fontSize = 14.sp,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    /**
     * The textDim twin of lambda_create_folder_icon, matching the tint of lambda_note_add_icon.
     */
    internal val lambda_new_folder_icon: @Composable (() -> Unit) =
        composableLambdaInstance(
            key = -2001892189,
            tracked = false,
            block = @Composable fun() {
                Icon(
                    imageVector = Icons.Outlined.CreateNewFolder,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = HomeTokens.textDim,
                )
            },
        ).asSlot()

    internal val lambda_new_file: @Composable (() -> Unit) =
        composableLambdaInstance(
            key = 553423727,
            tracked = false,
            block = @Composable fun() {
                Text(
                    text = "New file",
                    color = HomeTokens.textPrimary,
                    fontSize = 14.sp,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    internal val lambda_note_add_icon: @Composable (() -> Unit) =
        composableLambdaInstance(
            key = 1256077516,
            tracked = false,
            block = @Composable fun() {
                Icon(
                    imageVector = Icons.Outlined.NoteAdd,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = HomeTokens.textDim,
                )
            },
        ).asSlot()

    internal val lambda_import_file: @Composable (() -> Unit) =
        composableLambdaInstance(
            key = 81426318,
            tracked = false,
            block = @Composable fun() {
                Text(
                    text = "Import file…",
                    color = HomeTokens.accent,
                    fontSize = 14.sp,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()

    /**
     * Accent-tinted to match lambda_import_file's text and, like the other icons here, decorative
     * with a null contentDescription.
     */
    internal val lambda_file_download_icon: @Composable (() -> Unit) =
        composableLambdaInstance(
            key = 784080107,
            tracked = false,
            block = @Composable fun() {
                Icon(
                    imageVector = Icons.Outlined.FileDownload,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = HomeTokens.accent,
                )
            },
        ).asSlot()

    /**
     * Shows only "All". It takes a RowScope receiver and fixes 13.sp, matching Diagnostics and
     * Retry rather than the 14.sp plain-lambda texts.
     */
    internal val lambda_select_all: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = -845254150,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(
                    text = "All",
                    color = HomeTokens.accent,
                    fontSize = 13.sp,
                    fontFamily = TerminalTheme.mono,
                )
            },
        ).asSlot()
}
