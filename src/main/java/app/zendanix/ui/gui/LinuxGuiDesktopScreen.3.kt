package app.zendanix.ui.gui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.R
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.system.MidnightFilledButton
import app.zendanix.ui.system.MidnightQuietButton
import app.zendanix.ui.theme.TerminalTheme

/**
 * This is the centered empty state: the brand mark, a title, a note, and two full-width actions
 * plus an optional third.
 */
@Composable
private fun DesktopEmptyState(
    title: String,
    note: String,
    primaryLabel: String,
    onPrimary: () -> Unit,
    secondaryLabel: String,
    onSecondary: () -> Unit,
    noteIsError: Boolean = false,
    tertiaryLabel: String? = null,
    onTertiary: () -> Unit = {},
) {
    // The scroll lets the buttons stay reachable on short or landscape screens, and
    // Arrangement.Center still centers the content when it fits. The padding comes after the
    // scroll, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Caps the content width on wide screens while staying centered.
        Column(
            modifier = Modifier.widthIn(max = 520.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The image has no content description because the title beside it carries the
            // meaning, so screen readers skip it.
            Image(
                painter = painterResource(R.drawable.ic_brand_mark),
                contentDescription = null,
                modifier = Modifier.size(72.dp),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                title,
                color = HomeTokens.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = TerminalTheme.mono,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            // The note turns to the danger color only when noteIsError is true.
            Text(
                note,
                color = if (noteIsError) HomeTokens.danger else HomeTokens.textDim,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(20.dp))
            MidnightFilledButton(primaryLabel, onPrimary, Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            MidnightQuietButton(secondaryLabel, onSecondary, Modifier.fillMaxWidth())
            // The third button and its spacer appear only when a label is given. Otherwise
            // onTertiary is never wired to anything.
            if (tertiaryLabel != null) {
                Spacer(Modifier.height(10.dp))
                MidnightQuietButton(tertiaryLabel, onTertiary, Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun DesktopSetupState(message: String?) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SpinningBrandMark(size = 64.dp)
        Spacer(Modifier.height(12.dp))
        Text(
            "Getting the Linux desktop ready…",
            color = HomeTokens.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = TerminalTheme.mono,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // A null message falls back to a generic preparing line, so this slot is never blank.
        Text(
            message ?: "Preparing the guest files.",
            color = HomeTokens.textDim,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "The first start on a device installs what the desktop needs; later starts skip this.",
            color = HomeTokens.textDim,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}
