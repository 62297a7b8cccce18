/*
 * Keeps one composable lambda, a dim back arrow, in a singleton so the lambda is built only once.
 */
package app.zendanix.ui.gui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import app.zendanix.ui.home.HomeTokens

/** Lambda-cache singleton for the single fixed top-app-bar icon. It carries
 *  no per-frame state. */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsLinuxGuiDesktopScreen {
    val backIcon: @Composable () -> Unit =
        @Composable {
            // Unlike the shell toolbar arrow, this one is announced as "Back" and has no size
            // modifier, so Icon uses its default size.
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "Back",
                tint = HomeTokens.textDim,
            )
        }
}
