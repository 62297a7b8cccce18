/*
 * Draws a launcher tile from an imported PNG in the app's files directory, decoding it once per
 * icon id, theme and file change. When no file is found or decoding fails, it draws a monogram
 * instead.
 */
package app.zendanix.launchers

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.home.MonogramTile
import app.zendanix.ui.theme.TerminalTheme
import java.io.File

/**
 * A launcher tile at [tileSize]: the icon imported for tile [iconSource]
 * (`files/launcher-icons/<id>.png`, its `-light` variant first on a light theme), else
 * [fallbackLabel] as a monogram; [displayName], when given, is what screen readers say.
 */
@Composable
fun LauncherTileIcon(
    iconSource: String,
    displayName: String?,
    fallbackLabel: String,
    tileSize: Dp,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val light = TerminalTheme.isLight
    // This is read on every composition. It holds the modification times of both candidate files,
    // so replacing either file changes the remember key and forces a fresh decode; a missing file
    // reads as 0.
    val stamp = listOf("$iconSource-light", iconSource).map { File(context.filesDir, "launcher-icons/$it.png").lastModified() }
    val icon = remember(iconSource, light, stamp) {
        // On a light theme the -light file is tried first; a dark theme tries only the base file.
        // A decode that fails gives null.
        listOfNotNull("$iconSource-light".takeIf { light }, iconSource)
            .map { File(context.filesDir, "launcher-icons/$it.png") }
            .firstOrNull { it.isFile }
            ?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }
    }
    if (icon != null) {
        // The description is the display name, else the fallback label; the image is clipped to
        // the home tile radius.
        Image(icon, displayName ?: fallbackLabel, modifier.size(tileSize).clip(RoundedCornerShape(HomeTokens.appTileRadius)))
        return
    }
    // The monogram path sets the same screen-reader description through semantics.
    MonogramTile(
        monogram = fallbackLabel,
        size = tileSize,
        modifier = modifier.semantics { contentDescription = displayName ?: fallbackLabel },
    )
}
