/*
 * Holds fixed composable lambdas for text labels, a note and 18 dp outlined icons. Each is a
 * single value on an object, so every caller gets the same lambda instance. The lambdas with a
 * RowScope receiver fit content slots that take a row scope. The plain lambdas fit slots that take
 * no receiver.
 */
package app.zendanix.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsHomeScreen {
  internal val removeLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Remove")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Cancel")
  }

  /**
   * This lambda has no RowScope receiver, so it fits a plain composable slot, such as a dialog
   * body.
   */
  internal val removeLauncherNote: @Composable () -> Unit = { 
    Text(text = "The launcher stays configured and restorable in Settings → Home launchers. Nothing is uninstalled or deleted.")
  }

  internal val dismissLabel: @Composable RowScope.() -> Unit = { 
    Text(
      text = "Dismiss",
      color = HomeTokens.textDim,
    )
  }

  internal val diagnosticsLabel: @Composable RowScope.() -> Unit = { 
    Text(
      text = "Diagnostics",
      color = HomeTokens.accent,
    )
  }

  internal val openLabel: @Composable () -> Unit = { 
    Text(text = "Open")
  }

  /**
   * The null content description marks each of the three icons as decorative for accessibility
   * services.
   */
  internal val folderIcon: @Composable () -> Unit = { 
    Icon(Icons.Outlined.Folder,
        null, Modifier.size(18.dp))
  }

  internal val openInTerminalLabel: @Composable () -> Unit = { 
    Text(text = "Open in Terminal")
  }

  internal val terminalIcon: @Composable () -> Unit = { 
    Icon(Icons.Outlined.Terminal,
        null, Modifier.size(18.dp))
  }

  internal val closeIcon: @Composable () -> Unit = { 
    Icon(Icons.Outlined.Close,
        null, Modifier.size(18.dp))
  }
}
