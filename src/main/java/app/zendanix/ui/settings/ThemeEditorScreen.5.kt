package app.zendanix.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme
import app.zendanix.ui.theme.ThemeCatalog

@Suppress("LongParameterList", "LongMethod")
@Composable
private fun ColorTokenRow(
    label: String,
    help: String,
    value: Color,
    base: Color,
    overridden: Boolean,
    onClick: () -> Unit,
    onReset: () -> Unit,
) {
    // The whole row is one button, so screen readers announce "Edit" plus the label.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                role = Role.Button,
                onClickLabel = "Edit $label",
                onClick = onClick,
            )
            .padding(horizontal = 20.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                label,
                color = HomeTokens.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Skips the help line when empty, so no blank gap is left.
            if (help.isNotEmpty()) {
                Text(
                    help,
                    color = HomeTokens.textDim,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Rounds to whole percent, so an alpha of 0.502 shows as 50.
            val opacityPct = "%.0f".format(value.alpha * 100)
            Text(
                "${hexOf(value)} · $opacityPct% opaque",
                color = HomeTokens.textDim,
                fontSize = 11.sp,
                fontFamily = TerminalTheme.mono,
            )
        }
        // The reset glyph appears only for overridden tokens and has its own click target, so
        // tapping it resets instead of opening the editor.
        if (overridden) {
            Text(
                "↺",
                modifier = Modifier
                    .clickable(
                        role = Role.Button,
                        onClickLabel = "Reset $label",
                        onClick = onReset,
                    )
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = HomeTokens.accent,
                fontSize = 16.sp,
                fontFamily = TerminalTheme.mono,
            )
        }
        Spacer(Modifier.width(10.dp))
        // An accent border marks an overridden token; otherwise a hairline border.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(8.dp))
                // Grey backdrop so translucent values stay visible
                .background(Color(0xFF8A8F98))
                // Overlays the color the picker actually wrote (including
                // alpha) on top of that backdrop
                .background(value)
                .border(
                    width = 1.dp,
                    color = if (overridden) HomeTokens.accent else HomeTokens.hairline,
                    shape = RoundedCornerShape(8.dp),
                ),
        )
    }
}

/**
 * Picks the preset at the position the new stop will take, so a list holding 2 stops gets
 * auroraStops[2]; an empty list gets the first preset. Once the list is as long as auroraStops,
 * every new stop gets the fixed fallback color.
 */
private fun nextStopColor(stops: List<Long>): Long {
    val idx = stops.size
    val preset = ThemeCatalog.auroraStops.getOrNull(idx)
    return preset ?: 0xFF4FD1B0L
}
