package app.zendanix.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.settings.AuroraAnimSpec
import app.zendanix.ui.theme.AuroraParams
import app.zendanix.ui.theme.TerminalTheme
import app.zendanix.ui.theme.ThemeCatalog
import app.zendanix.ui.theme.ThemeVariant
import app.zendanix.ui.theme.drawAuroraWashes

// Draws a small sample preview for a theme variant and, when motion is allowed,
// an animated aurora wash behind it.
@Composable
private fun AppearancePreviewPanel(
    variant: ThemeVariant,
    spec: AuroraAnimSpec?,
    light: Boolean,
    motionAllowed: Boolean,
    modifier: Modifier = Modifier,
) {
    // The wash is only drawn when there is a spec and motion is allowed.
    val animated = (spec != null) && motionAllowed
    // A null spec leaves params null. A spec with no colours falls back to the catalogue's default
    // stops for the current light or dark mode.
    val params = spec?.let {
        AuroraParams(
            stops = it.colors.ifEmpty { ThemeCatalog.defaultAnimationStops(light) },
            periodSeconds = it.periodSeconds,
            intensity = it.intensity,
        )
    }
    // When there is no spec, the period falls back to 26 seconds so the phase call always gets a
    // value, even though nothing is drawn with it.
    val phase = rememberPreviewPhase(animated, params?.periodSeconds ?: 26f)
    // Keyed on params, so the colour list is rebuilt only when params changes, not on every
    // recomposition.
    val stopColors = remember(params) {
        (params?.stops ?: emptyList()).map { Color(it) }
    }
    // With no spec the alpha is 0. The wash is drawn only when animated is true, which also
    // requires a spec.
    val washAlpha = params?.washAlpha(light) ?: 0f
    // The same shape is used for clip and border so the outline follows the clipped corners.
    val outlineShape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(outlineShape)
            .background(Color(variant.screenBg))
            .border(1.dp, Color(variant.divider), outlineShape),
    ) {
        // Mini tab strip
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(variant.tabStrip))
                .padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Index 0 takes the accent colour to mark it as the active tab; the others use the dim
            // text colour.
            listOf("Home", "Terminal", "Files").forEachIndexed { i, label ->
                Text(
                    text = label,
                    fontFamily = TerminalTheme.mono,
                    fontSize = 11.sp,
                    color = Color(if (i == 0) variant.accent else variant.textDim),
                )
            }
        }
        // Preview body: optional aurora wash behind the sample cards.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp),
            ) {
                // The Canvas is the first child of the Box, so the wash draws underneath the
                // sample cards that follow it.
                if (animated) {
                    Canvas(modifier = Modifier.fillMaxWidth().height(150.dp)) {
                        drawAuroraWashes(this, phase.value, stopColors, washAlpha)
                    }
                }
                Column(modifier = Modifier.padding(10.dp)) {
                    // Sample deck card
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(variant.deck))
                            .border(1.dp, Color(variant.divider), RoundedCornerShape(10.dp))
                            .padding(8.dp),
                    ) {
                        Text(
                            text = "workstation",
                            fontFamily = TerminalTheme.mono,
                            fontSize = 12.sp,
                            color = Color(variant.textPrimary),
                        )
                        Text(
                            text = "2 sessions · online",
                            fontFamily = TerminalTheme.mono,
                            fontSize = 10.sp,
                            color = Color(variant.textDim),
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // Keyboard row preview: key / keyAlt / keyPressed + accent enter + status LEDs
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        // The three key fills share the primary text colour for their glyphs, so
                        // only the backgrounds differ.
                        listOf(
                            "A" to variant.key,
                            "⌥" to variant.keyAlt,
                            "⇧" to variant.keyPressed,
                        ).forEach { (glyph, bg) ->
                            Box(
                                modifier = Modifier
                                    .size(30.dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(Color(bg)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(glyph, fontFamily = TerminalTheme.mono, fontSize = 12.sp, color = Color(variant.textPrimary))
                            }
                        }
                        Box(
                            modifier = Modifier
                                .size(30.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(variant.accent)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The enter key sits on the accent fill, so its glyph uses the
                            // separate enterGlyph colour.
                            Text("⏎", fontFamily = TerminalTheme.mono, fontSize = 12.sp, color = Color(variant.enterGlyph))
                        }
                        // The weighted spacer takes the leftover width, pushing the two status
                        // dots to the row's right edge.
                        Spacer(Modifier.weight(1f))
                        // The green dot shows the running colour and the next dot shows the danger
                        // colour.
                        Box(Modifier.size(14.dp).clip(CircleShape).background(Color(variant.runningGreen)))
                        Spacer(Modifier.width(6.dp))
                        Box(Modifier.size(14.dp).clip(CircleShape).background(Color(variant.danger)))
                    }
                    Spacer(Modifier.height(8.dp))
                    // Terminal canvas strip
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(variant.canvas))
                            .padding(8.dp),
                    ) {
                        Text(
                            "Ag →_ ls ~/projects",
                            fontFamily = TerminalTheme.mono, fontSize = 12.sp,
                            color = Color(variant.onCanvas),
                        )
                        Text(
                            "zendanix  ·  ready",
                            fontFamily = TerminalTheme.mono, fontSize = 10.sp,
                            color = Color(variant.onCanvasDim),
                        )
                    }
                }
            }
        }
    }
}
