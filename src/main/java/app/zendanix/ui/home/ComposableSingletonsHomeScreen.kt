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

/**
 * Each value is built once when the object first loads, so callers reuse one lambda instead of
 * allocating one per composition.
 */
internal object ComposableSingletonsHomeScreen {
  /**
   * The RowScope receiver matches Row-based content slots, such as a button's.
   */
  internal val `lambda$-90478832`: @Composable RowScope.() -> Unit = { 
    Text(text = "Remove")
  }

  internal val `lambda$1786901582`: @Composable RowScope.() -> Unit = { 
    Text(text = "Cancel")
  }

  internal val `lambda$-928186488`: @Composable () -> Unit = { 
    Text(text = "The launcher stays configured and restorable in Settings → Home launchers. Nothing is uninstalled or deleted.")
  }

  internal val `lambda$-1364928004`: @Composable RowScope.() -> Unit = { 
    Text(
      text = "Dismiss",
      color = HomeTokens.textDim,
    )
  }

  internal val `lambda$-1500237339`: @Composable RowScope.() -> Unit = { 
    Text(
      text = "Diagnostics",
      color = HomeTokens.accent,
    )
  }

  internal val `lambda$-331484772`: @Composable () -> Unit = { 
    Text(text = "Open")
  }

  /**
   * A null content description makes accessibility services skip this icon, so any meaning must
   * come from accompanying text.
   */
  internal val `lambda$1813247327`: @Composable () -> Unit = { 
    Icon(Icons.Outlined.Folder,
        null, Modifier.size(18.dp))
  }

  internal val `lambda$1070415927`: @Composable () -> Unit = { 
    Text(text = "Open in Terminal")
  }

  internal val `lambda$-2073056198`: @Composable () -> Unit = { 
    Icon(Icons.Outlined.Terminal,
        null, Modifier.size(18.dp))
  }

  internal val `lambda$921334806`: @Composable () -> Unit = { 
    Icon(Icons.Outlined.Close,
        null, Modifier.size(18.dp))
  }
}
