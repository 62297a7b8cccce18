package app.zendanix.ui.terminal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Content of the "New session" text button, hoisted so the same lambda
 * instance is reused across recompositions.
 */
@Suppress("ObjectPropertyName")
object ComposableSingletonsTerminalScreenKt {
    /**
     * The RowScope receiver lets this lambda be passed directly as a Material button's content
     * slot.
     */
    val newSessionLabel: @Composable RowScope.() -> Unit = {
        Text("New session")
    }
}
