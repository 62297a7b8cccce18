/*
 * Provides small Compose building blocks for home app screens: an icon-only button, an
 * icon-plus-word button, and a dim monospace section heading. Both buttons report themselves to
 * accessibility as buttons with a click label, and their tint defaults to the home accent colour.
 * The word button and the heading share the terminal monospace font.
 */
package app.zendanix.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

/**
 * The label serves as both the icon's content description and the click label.
 */
@Composable
internal fun IconAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    tint: Color = HomeTokens.accent,
) {
    // Order matters: size fixes 28dp, clickable covers that whole area, and the padding after it
    // insets the drawn icon to 28 − 2×5 = 18dp.
    Icon(
        imageVector = icon,
        contentDescription = label,
        tint = tint,
        modifier = Modifier
            .size(28.dp)
            .clickable(onClick = { onClick() }, onClickLabel = label, role = Role.Button)
            .padding(5.dp),
    )
}

@Composable
internal fun LabelledAction(
    icon: ImageVector,
    label: String,
    word: String,
    onClick: () -> Unit,
    tint: Color = HomeTokens.accent,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clickable(onClick = { onClick() }, onClickLabel = label, role = Role.Button)
            .padding(3.dp),
    ) {
        // The null description keeps the icon out of accessibility; the Text supplies the readable
        // word and the Row carries the click label.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(5.dp))
        Text(
            text = word,
            color = tint,
            fontSize = 11.sp,
            fontFamily = TerminalTheme.mono,
        )
    }
}

/**
 * The caller's modifier comes first, and the heading's own padding is added after it.
 */
@Composable
internal fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        color = HomeTokens.textDim,
        fontSize = 10.sp,
        fontFamily = TerminalTheme.mono,
        letterSpacing = 1.sp,
        modifier = modifier.padding(top = 6.dp, bottom = 1.dp),
    )
}
