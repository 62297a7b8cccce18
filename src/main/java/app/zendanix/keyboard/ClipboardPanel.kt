/*
 * Shows the saved clipboard history as a keyboard panel and lets the user paste, re-copy, pin or
 * delete items. ClipboardPanel collects the store's item list as Compose state and renders a title
 * bar, a status line, and either an empty hint or a lazy list of rows. ClipRow draws one entry as
 * a text preview or an image thumbnail, then three icon buttons that call the store directly.
 * Thumbnails come from decodeThumb on the IO dispatcher, and sizes go through formatBytes. The
 * panel's status holder is shared with the grab action and each row, so any of them can set the
 * one-line message.
 */
package app.zendanix.keyboard

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.clipboard.ClipEntry
import app.zendanix.clipboard.ClipKind
import app.zendanix.clipboard.ClipboardHistory
import app.zendanix.clipboard.ClipboardStore
import app.zendanix.ui.theme.TerminalTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The clipboard panel. Lists saved items; tapping a row pastes it into the
 * terminal (text) or inserts the captured file's path (image). Pinned rows
 * survive "Clear"; each row also offers copying back to the phone clipboard
 * and deleting. Top bar: Grab (capture the current phone clipboard), Clear,
 * and a button back to the keys.
 *
 * Data comes from [ClipboardHistory].
 */
@Composable
fun ClipboardPanel(
    dispatcher: TerminalKeyDispatcher,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // remember keeps one store reference for as long as this panel stays composed, instead of
    // calling ClipboardHistory.get on every recomposition.
    val store = remember { ClipboardHistory.get(context) }
    // collectAsState with no initial value means store.items is a StateFlow, so each new list it
    // emits recomposes the panel.
    val items by store.items.collectAsState()
    // This scope is tied to the panel's composition, so a grab still running is cancelled when the
    // panel leaves the screen.
    val scope = rememberCoroutineScope()
    // One-line status message under the title ("Cleared (pinned items kept)", etc.).
    val status = remember { mutableStateOf<String?>(null) }

    Column(
        modifier = modifier.fillMaxSize().background(TerminalTheme.deck).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Clipboard",
                color = TerminalTheme.textPrimary,
                fontSize = 15.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                modifier = Modifier.padding(start = 6.dp).weight(1f),
            )
            PanelButton(label = "Grab", description = "Save what is on the phone clipboard now") {
                // grabClipboard is a suspending call, so it runs in a coroutine and the click
                // handler returns at once; it gets the status holder so it can report its own
                // result.
                scope.launch { grabClipboard(context, store, status) }
            }
            Spacer(Modifier.width(6.dp))
            PanelButton(label = "Clear", description = "Remove everything except pinned items") {
                // Calls the store synchronously, then sets the status; the list itself updates
                // through the collected items flow.
                store.clearUnpinned()
                status.value = "Cleared (pinned items kept)"
            }
            Spacer(Modifier.width(6.dp))
            // Close → back to the compact keys, marked with a keyboard glyph.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(TerminalTheme.keyActive)
                    .clickable(onClickLabel = "Back to keys", role = Role.Button, onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Keyboard,
                    contentDescription = "Back to keys",
                    modifier = Modifier.size(22.dp),
                    tint = TerminalTheme.accentBright,
                )
            }
        }

        // The message stays until something overwrites it, because nothing here clears status back
        // to null.
        status.value?.let { msg ->
            Text(
                text = msg,
                color = TerminalTheme.accentBright,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 6.dp, bottom = 2.dp),
            )
        }

        // The hint shows only when the collected list is empty, including before the store's first
        // emission.
        if (items.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Nothing saved yet. Copy something in any app, come back here, " +
                        "and it appears — or tap Grab. Android only lets ZendaNix " +
                        "see a copy while it is open.",
                    color = TerminalTheme.textDim,
                    fontSize = 13.sp,
                )
            }
        } else {
            // weight(1f) lets the list take the height left under the title bar and status line.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Keying rows by entry id keeps each row's remembered state, such as its decoded
                // thumbnail, attached to its item when the list changes; ids must be unique within
                // the list, as LazyColumn requires.
                items(items.size, key = { items[it].id }) { index ->
                    ClipboardItem(
                        items = items,
                        index = index,
                        store = store,
                        dispatcher = dispatcher,
                        onClose = onClose,
                        context = context,
                        notice = status,
                    )
                }
            }
        }
    }
}

/**
 * Draws a text button for the title bar, with a minimum height of 40 dp and a rounded background;
 * the description becomes the accessibility click label.
 */
@Composable
private fun PanelButton(
    label: String,
    description: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(TerminalTheme.keyActive)
            .clickable(onClickLabel = description, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = TerminalTheme.accentBright,
            fontSize = 13.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
        )
    }
}

/** One saved item. Tap the row to paste it. */
@Composable
internal fun ClipRow(
    entry: ClipEntry,
    store: ClipboardStore,
    onPaste: () -> Unit,
    onCopyToPhone: () -> Unit,
) {
    // The reference time is captured once per savedAt value, so the age text is measured from when
    // the row was first composed and does not advance while it stays on screen.
    val now = remember(entry.savedAt) { System.currentTimeMillis() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(TerminalTheme.key)
            .clickable(
                onClickLabel = if (entry.kind == ClipKind.TEXT) "Paste" else "Insert image path",
                role = Role.Button,
                onClick = onPaste,
            )
            .padding(start = 10.dp, top = 6.dp, end = 2.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Any kind other than TEXT is drawn as an image row, and the click label above
            // switches between "Paste" and "Insert image path" on the same test.
            if (entry.kind == ClipKind.TEXT) {
                // Terminal preview in mono. The trim only affects the
                // preview; the stored text is untouched.
                val preview = (entry.text ?: "").trim().take(400)
                // The preview is capped at 400 characters before layout, and the Text shows at
                // most three lines, ending in an ellipsis.
                Text(
                    text = preview,
                    color = TerminalTheme.textPrimary,
                    fontSize = 12.sp,
                    fontFamily = TerminalTheme.mono,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                // entry.size is shown as a character count for text entries, while the image
                // branch passes it to formatBytes as bytes.
                Text(
                    text = "${entry.size} chars · ${ClipboardStore.age(entry.savedAt, now)}",
                    color = TerminalTheme.textDim,
                    fontSize = 11.sp,
                )
            } else {
                // produceState starts as null and runs the decode keyed on entry.id, so the decode
                // reruns only when the id changes; a null result leaves the empty placeholder box.
                val thumb = produceState<ImageBitmap?>(null, entry.id) {
                    value = withContext(Dispatchers.IO) { decodeThumb(store, entry) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(TerminalTheme.keyAlt),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Until the thumbnail decodes, or if it fails, only the keyAlt background
                        // of the 52 dp box shows.
                        thumb.value?.let {
                            Image(
                                bitmap = it,
                                contentDescription = "Copied image",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                    Column(modifier = Modifier.padding(start = 10.dp)) {
                        Text(
                            text = "Image · ${formatBytes(entry.size)}",
                            color = TerminalTheme.textPrimary,
                            fontSize = 13.sp,
                        )
                        // Terminal glyph as the tap-to-paste cue.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Outlined.Terminal,
                                contentDescription = null,
                                modifier = Modifier.size(12.dp),
                                tint = TerminalTheme.textDim,
                            )
                            Text(
                                text = " tap to paste its path · " +
                                    ClipboardStore.age(entry.savedAt, now),
                                color = TerminalTheme.textDim,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        }
        // Copying back to the phone clipboard goes through the caller's callback, while pin and
        // delete below call the store directly.
        RowIcon(
            icon = Icons.Outlined.ContentCopy,
            label = "Copy to phone clipboard",
            active = false,
            onClick = onCopyToPhone,
        )
        // The icon is tinted with the accent color only while the entry is pinned, and the label
        // flips between Pin and Unpin.
        RowIcon(
            icon = Icons.Outlined.PushPin,
            label = if (entry.pinned) "Unpin" else "Pin",
            active = entry.pinned,
            onClick = { store.togglePin(entry.id) },
        )
        RowIcon(
            icon = Icons.Outlined.Delete,
            label = "Delete",
            active = false,
            onClick = { store.delete(entry.id) },
        )
    }
}

/**
 * Draws a 40 dp icon button with no background of its own; active switches the tint from textDim
 * to accentBright.
 */
@Composable
private fun RowIcon(
    icon: ImageVector,
    label: String,
    active: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(19.dp),
            tint = if (active) TerminalTheme.accentBright else TerminalTheme.textDim,
        )
    }
}

/**
 * Decode the row thumbnail at a sample size that downsamples at decode time,
 * so no full-resolution bitmap is kept in memory.
 * Off the main thread via produceState's Dispatchers.IO.
 */
internal fun decodeThumb(store: ClipboardStore, entry: ClipEntry): ImageBitmap? {
    // A null file from the store means there is nothing to decode, so the row keeps its
    // placeholder.
    val file = store.imageFile(entry) ?: return null
    // The target is in pixels and is the smallest edge the downsampled bitmap may have; 160 px
    // covers the 52 dp thumbnail at common densities.
    val target = 160
    return runCatching {
        // runCatching turns any exception from either decode into a null thumbnail rather than a
        // crash.
        var sample = 1
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // The sample doubles only while both halved edges stay at or above 160; for a 1000x800
        // image it goes 1, 2, 4, then stops because 1000/8 is 125, so the decode yields 250x200.
        // When the bounds pass reads no usable size, the test fails at once and sample stays 1.
        while (bounds.outWidth / (sample * 2) >= target && bounds.outHeight / (sample * 2) >= target) {
            sample *= 2
        }
        // A fresh Options object is used so inJustDecodeBounds from the first pass doesn't carry
        // over into the real decode.
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // decodeFile returns null for data it cannot decode, and the safe call then makes the
        // thumbnail null.
        BitmapFactory.decodeFile(file.absolutePath, opts)?.asImageBitmap()
    }.getOrNull()
}

/**
 * Uses 1024-based units; 1572864 bytes gives "1.5 MB", with one decimal formatted in the default
 * locale.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> String.format("%.1f MB", bytes / (1024.0 * 1024.0))
    // Kilobytes use integer division and drop the fraction, so 1536 bytes shows as "1 KB".
    bytes >= 1024 -> "${bytes / 1024} KB"
    else -> "$bytes B"
}
