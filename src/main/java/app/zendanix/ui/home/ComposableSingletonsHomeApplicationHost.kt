package app.zendanix.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Created once on first access and shared by every caller.
 */
internal object ComposableSingletonsHomeApplicationHost {
  internal val `lambda$-1784122717`: @Composable RowScope.() -> Unit = { 
    Text(
      text = "Manage",
      color = HomeTokens.accent,
    )
  }
}
