package app.zendanix.ui.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.gui.DesktopPointerMode
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

// Part of the Linux GUI desktop screen: a pointer-mode chooser that shows
// one selectable tile per pointer mode, plus the description of the mode in use.
@Composable
fun PointerModeChooser(
    mode: DesktopPointerMode,
    onChange: (DesktopPointerMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = "Pointer",
            color = HomeTokens.textPrimary,
            fontSize = 13.sp,
            fontFamily = TerminalTheme.mono,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tiles follow enum declaration order, and each new enum entry adds a tile
            // automatically.
            for (entry in DesktopPointerMode.entries) {
                // Selection comes only from the passed-in mode, so a tap shows no change until the
                // caller feeds the new mode back. Tapping the selected tile still calls onChange
                // with the same value.
                val selected = entry == mode
                // Equal weights split the row evenly among all modes. Clip comes before background
                // so the fill gets the rounded corners. The border is 1dp in both states, so
                // selecting a tile never shifts the layout.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) HomeTokens.accentDeep else HomeTokens.surfaceApp)
                        .border(
                            1.dp,
                            if (selected) HomeTokens.accentDeep else HomeTokens.hairline,
                            RoundedCornerShape(10.dp),
                        )
                        .clickable(
                            role = Role.RadioButton,
                            onClickLabel = entry.label,
                            onClick = { onChange(entry) },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = entry.label,
                        color = if (selected) HomeTokens.onAccentDeep else HomeTokens.textDim,
                        fontSize = 13.sp,
                        fontFamily = TerminalTheme.mono,
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // This text shows the description of the committed mode only.
        Text(
            text = mode.description,
            color = HomeTokens.textDim,
            fontSize = 12.sp,
        )
    }
}
