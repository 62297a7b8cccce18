/*
 * Keeps composable row-content lambdas as fields of a singleton object, so each button label is
 * one shared instance; each lambda draws a fixed Text in HomeTokens.accent.
 */
package app.zendanix.widget.storage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.zendanix.ui.home.HomeTokens

/** Shared content lambdas for the TextButtons in StorageApp. */
internal object ComposableSingletonsStorageAppKt {
    internal val diagnosticsLabel: @Composable() (RowScope.() -> Unit) = {
        Text("Diagnostics", color = HomeTokens.accent)
    }

    internal val openLinuxLabel: @Composable() (RowScope.() -> Unit) = {
        Text("Open Linux", color = HomeTokens.accent)
    }

    /**
     * The Roomy pair draws the same text and color as the two fields above; only the field names
     * differ.
     */
    internal val diagnosticsLabelRoomy: @Composable() (RowScope.() -> Unit) = {
        Text("Diagnostics", color = HomeTokens.accent)
    }

    internal val openLinuxLabelRoomy: @Composable() (RowScope.() -> Unit) = {
        Text("Open Linux", color = HomeTokens.accent)
    }
}
