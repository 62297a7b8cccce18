/*
 * Shows the hardware keyboard's connect or disconnect notice as an inverse-coloured banner for as
 * long as the view model's notice flow holds a value. Collecting the flow drives recomposition. A
 * keyed effect hands each new notice to dismissKeyboardNotice, and a tap on the banner calls
 * dismissNotice directly.
 */
package app.zendanix

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zendanix.keyboard.ExternalKeyboardNotice

/** The hardware keyboard's connect/disconnect notice; a tap or [dismissKeyboardNotice]'s delay clears it. */
@Composable
fun ExternalKeyboardNoticeHost(viewModel: ExternalKeyboardViewModel, modifier: Modifier = Modifier) {
    val notice by viewModel.notice.collectAsState()
    // Keyed on the notice, so each new notice restarts the effect and cancels the previous one; a
    // null notice starts nothing.
    LaunchedEffect(notice) {
        if (notice != null) dismissKeyboardNotice(viewModel)
    }
    // With no notice the host emits nothing at all.
    val current = notice ?: return
    Surface(
        modifier = modifier.padding(12.dp).clickable(onClickLabel = "Dismiss") { viewModel.dismissNotice() },
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.inverseSurface,
        contentColor = MaterialTheme.colorScheme.inverseOnSurface,
    ) {
        Text(
            text = if (current.direction == ExternalKeyboardNotice.Direction.CONNECTED) {
                "Hardware keyboard connected"
            } else {
                "Hardware keyboard disconnected"
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}
