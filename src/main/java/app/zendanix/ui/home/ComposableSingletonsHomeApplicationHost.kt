/*
 * Holds a shared composable lambda that draws the text "Manage" in the accent color, for content
 * slots with a RowScope receiver.
 */
package app.zendanix.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsHomeApplicationHost {
  internal val manageLabel: @Composable RowScope.() -> Unit = { 
    Text(
      text = "Manage",
      color = HomeTokens.accent,
    )
  }
}
