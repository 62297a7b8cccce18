package app.zendanix.launchers

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import app.zendanix.ui.home.MonogramTile

/**
 * A launcher tile at [tileSize]. No art is known for [iconSource] here (the bundled launcher icons
 * are not in the tree), so the tile shows [fallbackLabel] as a monogram; [displayName], when given,
 * is what screen readers say.
 */
@Composable
fun LauncherTileIcon(
    iconSource: String,
    displayName: String?,
    fallbackLabel: String,
    tileSize: Dp,
    modifier: Modifier = Modifier,
) {
    MonogramTile(
        monogram = fallbackLabel,
        size = tileSize,
        modifier = modifier.semantics { contentDescription = displayName ?: fallbackLabel },
    )
}
