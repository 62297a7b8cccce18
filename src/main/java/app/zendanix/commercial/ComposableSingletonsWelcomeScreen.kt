/*
 * Holds prebuilt composable lambdas for the welcome screen: a centered logo column of three
 * monospaced text lines split by spacers, a set of pill-shaped feature chips meant to be placed in
 * a flow row, and a slot that only calls FeatureChips. Keeping them in an object lets callers
 * reuse the same lambda instances.
 */
package app.zendanix.commercial

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.ui.theme.TerminalTheme
import androidx.compose.foundation.layout.Spacer

/**
 * The opt-in is needed because FlowRowScope belongs to the experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
internal object ComposableSingletonsWelcomeScreen {

    // --- Logo block ---
    val logoBlock: @Composable () -> Unit = {
        Column(horizontalAlignment = Alignment.Companion.CenterHorizontally) {
            // The title is bold at 34sp, the largest text in the block.
            Text(
                text = "ZendaNix",
                color = Text1,
                fontSize = 34.sp,
                fontWeight = FontWeight.Companion.Bold,
                fontFamily = TerminalTheme.mono,
            )
            // A 6dp gap separates the title from the tagline.
            Spacer(
                modifier = Modifier.Companion.height(height = 6.dp),
            )
            // The newline splits the tagline into two lines, lineHeight 24sp sets the distance
            // between them, and center alignment keeps both lines under the title.
            Text(
                text = "Your Linux workspace,\non Android.",
                color = Mint,
                fontSize = 17.sp,
                fontFamily = TerminalTheme.mono,
                textAlign = TextAlign.Companion.Center,
                lineHeight = 24.sp,
            )
            // A 10dp gap comes before the credit line.
            Spacer(
                modifier = Modifier.Companion.height(height = 10.dp),
            )
            // The credit line uses the smallest size, 12sp, and is centered like the tagline.
            Text(
                text = "by Alex Sample",
                color = Text2,
                fontSize = 12.sp,
                fontFamily = TerminalTheme.mono,
                textAlign = TextAlign.Companion.Center,
            )
        }
    }

    // --- Feature chips ---
    val featureChipItems: @Composable FlowRowScope.() -> Unit = {
        for (label in listOf("Real Linux terminal", "Files + Git", "Desktop apps", "Agent alerts")) {
            // Each label becomes one chip. Modifiers apply from outer to inner, so the border and
            // the tinted fill sit at the chip's edge and the 12 by 7 dp padding stays inside them
            // around the text. The 999dp radius is larger than half of any chip height, so the
            // ends are fully rounded.
            Text(
                text = label,
                modifier = Modifier.Companion
                    .border(
                        width = 1.dp,
                        color = Mint.copy(alpha = 0.45f),
                        shape = RoundedCornerShape(999.dp),
                    )
                    .background(
                        color = Mint.copy(alpha = 0.07f),
                        shape = RoundedCornerShape(999.dp),
                    )
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                color = Color(color = 0xFFCDEEDD),
                fontSize = 12.sp,
                fontFamily = TerminalTheme.mono,
            )
        }
    }

    /**
     * Wraps the FeatureChips call as a slot with no receiver.
     */
    val featureChipsSlot: @Composable () -> Unit = {
        FeatureChips()
    }
}
