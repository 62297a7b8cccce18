/*
 * Holds three composable lambdas as properties of a singleton object, so each lambda is created
 * once and the same instance is returned on every read. Two of them draw outlined toolbar icons at
 * ToolbarIconSize, tinted from HomeTokens. The third draws a small rounded square filled with the
 * danger colour. None of them reads or keeps state.
 */
package app.zendanix.ui.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.zendanix.ui.home.HomeTokens

/** Cached lambdas for DesktopShellUi: fixed icons with no per-composition state. */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal object ComposableSingletonsDesktopShellUi {
    /**
     * A null contentDescription marks the arrow as decorative, so accessibility services skip it.
     */
    val backArrowIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = null,
                modifier = Modifier.size(ToolbarIconSize),
                tint = HomeTokens.textDim,
            )
        }
    /**
     * Tinted textPrimary rather than textDim, so it reads brighter than the back arrow.
     */
    val terminalIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                Icons.Outlined.Terminal,
                contentDescription = null,
                modifier = Modifier.size(ToolbarIconSize),
                tint = HomeTokens.textPrimary,
            )
        }
    val dangerDot: @Composable () -> Unit =
        @Composable {
            // The clip comes before the background, so the fill takes the 3 dp rounded shape. If
            // the order were swapped, the background would be drawn as a full square.
            Box(
                Modifier
                    .size(12.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(HomeTokens.danger),
            )
        }
}
