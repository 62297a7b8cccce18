package app.zendanix.ui.gui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.gui.DesktopPointerMode
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

/**
 * A small rounded card for the desktop view that tells the user how the
 * active input mode maps touches to mouse input.
 *
 * Touch mode describes tap / hold / drag / two-finger scroll; trackpad mode
 * describes its cursor-move / tap-click / hold-right-click model.
 *
 * The close button on the right calls [onDismiss].
 */
@Composable
private fun PointerHint(
    mode: DesktopPointerMode,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This when covers every pointer mode with no else branch, so adding a mode will not compile
    // until it has a hint here.
    val text = when (mode) {
        DesktopPointerMode.TOUCH ->
            "Touch \u00b7 tap to click, hold for right click, drag to drag, two fingers to scroll"
        DesktopPointerMode.TRACKPAD ->
            "Trackpad \u00b7 drag to move, tap to click, hold for right click"
    }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(HomeTokens.surfaceBanner.copy(alpha = 0.86f))
            .border(1.dp, HomeTokens.hairline, RoundedCornerShape(14.dp))
            .padding(start = 12.dp, end = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight with fill = false lets long text shrink and wrap without pushing the close
            // button off the row, while short text stays only as wide as it needs.
            Text(
                text = text,
                modifier = Modifier.weight(1f, fill = false),
                color = HomeTokens.textDim,
                fontSize = 11.sp,
                fontFamily = TerminalTheme.mono,
            )
            // The 36dp circle is the touch target around the 16dp icon, and it also gives the
            // right-side spacing that the 2dp end padding leaves out.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable(
                        onClickLabel = "Hide this hint",
                        role = Role.Button,
                        onClick = { onDismiss() },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = "Hide hint",
                    modifier = Modifier.size(16.dp),
                    tint = HomeTokens.textDim,
                )
            }
        }
    }
}

/**
 * Opens the developer options screen, falling back to the main settings
 * screen when the first one can't be started.
 */
private fun openDeveloperOptions(context: Context) {
    for (intent in listOf(
        Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"),
        Intent("android.settings.SETTINGS"),
    )) {
        // startActivity throws when no activity handles the intent, so a failure moves on to the
        // general settings screen. If both intents fail, nothing is shown and no error is raised.
        val result = runCatching {
            // NEW_TASK lets this start from a context that isn't an Activity, where startActivity
            // would otherwise throw.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        if (result.isSuccess) break
    }
}
