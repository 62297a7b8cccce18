/*
 * Holds two shared composable lambdas that draw the Cancel and Install button labels as plain
 * Text, built to run inside a button's RowScope content slot.
 */
package app.zendanix.commercial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCommercialGateHost {

    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }

    // --- Install button ---
    val installButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Install",
        )
    }
}
