package app.zendanix.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import app.zendanix.ui.theme.TerminalTheme

/**
 * Shared composable lambdas used as `TextButton` labels in `UpdateUi.kt`.
 */
internal object ComposableSingletonsUpdateUiKt {

    /** Label for the confirm button. */
    val updateNowLambda: @Composable RowScope.() -> Unit =
        @Composable {
            // Mint and bold set this label apart from the Text2 labels used by Later and Close.
            androidx.compose.material3.Text(
                text = "Update now",
                color = Mint,
                fontFamily = TerminalTheme.mono,
                fontWeight = FontWeight.Bold,
            )
        }

    /** Label for the dismiss button. */
    val laterLambda: @Composable RowScope.() -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "Later", color = Text2)
        }

    /** Label for the close button. */
    val closeLambda: @Composable RowScope.() -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "Close", color = Text2)
        }
}
