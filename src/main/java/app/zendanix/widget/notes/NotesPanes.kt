package app.zendanix.widget.notes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Done
import androidx.compose.material.icons.outlined.FileCopy
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme
import app.zendanix.widget.IconAction
import app.zendanix.widget.LabelledAction

private val noteKey: (Int, StickyNote) -> Any = { _, note -> note.id }

/**
 * The notes list: search field, sort switch and new-note action, then PINNED and NOTES sections
 * (or, while searching, the matching notes in one list).
 */
@Composable
internal fun NotesList(
    notes: List<StickyNote>,
    query: String,
    sort: NotesSort,
    onCycleSort: () -> Unit,
    nowMs: Long,
    layout: NotesLayout,
    maximized: Boolean,
    showMaximize: Boolean,
    onQueryChange: (String) -> Unit,
    onNewNote: () -> Unit,
    onOpenNote: (StickyNote) -> Unit,
) {
    val sorted = when (sort) {
        NotesSort.UPDATED -> notes.sortedByDescending { maxOf(it.updatedAtMs, it.createdAtMs) }
        NotesSort.CREATED -> notes.sortedByDescending { it.createdAtMs }
        NotesSort.TITLE -> notes.sortedBy { it.title.ifBlank { it.body }.lowercase() }
    }
    Column(Modifier.fillMaxSize()) {
        // The card's own maximize button sits at the top-end corner; the header leaves it room.
        Row(
            Modifier.fillMaxWidth().padding(end = if (showMaximize) 48.dp else 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                if (query.isEmpty()) Text("Search notes", color = HomeTokens.textDim, fontSize = 13.sp)
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    singleLine = true,
                    textStyle = TextStyle(color = HomeTokens.textPrimary, fontSize = 13.sp),
                    cursorBrush = SolidColor(HomeTokens.accent),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Text(
                sort.label,
                color = HomeTokens.textDim,
                fontFamily = TerminalTheme.mono,
                fontSize = 10.sp,
                modifier = Modifier.clickable(onClickLabel = "Change sort", onClick = onCycleSort).padding(6.dp),
            )
            IconAction(Icons.Outlined.Add, "New note", onNewNote)
        }
        HorizontalDivider(color = HomeTokens.hairline)
        if (notes.isEmpty()) {
            Text("No notes yet", color = HomeTokens.textDim, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
        }
        LazyColumn(Modifier.weight(1f)) {
            if (query.isNotBlank()) {
                val q = query.trim()
                val visible = sorted.filter { it.title.contains(q, ignoreCase = true) || it.body.contains(q, ignoreCase = true) }
                items(visible.size, key = VisibleItemKey(noteKey, visible), contentType = VisibleItemType(visible)) { index ->
                    VisibleItemContent(visible, layout, maximized, nowMs, onOpenNote, visible).Item(this, index)
                }
            } else {
                val pinned = sorted.filter { it.pinned }
                val unpinned = sorted.filterNot { it.pinned }
                if (pinned.isNotEmpty()) {
                    item(key = "label:pinned", contentType = "label", content = ComposableSingletons.NotesAppKt.pinnedSectionLabel)
                    items(pinned.size, key = PinnedItemKey(noteKey, pinned), contentType = PinnedItemType(pinned)) { index ->
                        PinnedItemContent(pinned, layout, maximized, nowMs, onOpenNote, pinned).Item(this, index)
                    }
                }
                if (unpinned.isNotEmpty()) {
                    item(key = "label:notes", contentType = "label", content = ComposableSingletons.NotesAppKt.notesSectionLabel)
                    items(unpinned.size, key = UnpinnedItemKey(noteKey, unpinned), contentType = UnpinnedItemType(unpinned)) { index ->
                        UnpinnedItemContent(unpinned, layout, maximized, nowMs, onOpenNote, unpinned).Item(this, index)
                    }
                }
            }
        }
    }
}

/** One note in the list: title (or the body's first line), its age, and a body preview when there is room. */
@Composable
internal fun NoteRow(
    note: StickyNote,
    showPreview: Boolean,
    maximized: Boolean,
    nowMs: Long,
    onClick: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                note.title.ifBlank { note.body.lineSequence().firstOrNull().orEmpty() },
                color = HomeTokens.textPrimary,
                fontSize = if (maximized) 16.sp else 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            Text(age(maxOf(note.updatedAtMs, note.createdAtMs), nowMs), color = HomeTokens.textDim, fontSize = 11.sp, fontFamily = TerminalTheme.mono)
        }
        if (showPreview && note.title.isNotBlank() && note.body.isNotBlank()) {
            Text(
                note.body,
                color = HomeTokens.textDim,
                fontSize = 12.sp,
                maxLines = if (maximized) 3 else 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The in-card editor: title and body fields, and pin, copy, send-to-terminal, duplicate, delete and done. */
@Composable
internal fun NotesEditor(
    title: String,
    body: String,
    pinned: Boolean,
    updatedAtMs: Long?,
    nowMs: Long,
    isExisting: Boolean,
    maximized: Boolean,
    onTitleChange: (String) -> Unit,
    onBodyChange: (String) -> Unit,
    onTogglePin: () -> Unit,
    onDone: () -> Unit,
    onDelete: () -> Unit,
    onCopy: () -> Unit,
    onTerminal: () -> Unit,
    onDuplicate: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(end = if (maximized) 0.dp else 48.dp)) {
            LabelledAction(Icons.Outlined.Done, "Done", "DONE", onDone)
            Spacer(Modifier.weight(1f))
            IconAction(Icons.Outlined.PushPin, if (pinned) "Unpin" else "Pin", onTogglePin, tint = if (pinned) HomeTokens.accent else HomeTokens.textDim)
            IconAction(Icons.Outlined.ContentCopy, "Copy", onCopy)
            IconAction(Icons.Outlined.Terminal, "Send to terminal", onTerminal)
            if (isExisting) {
                IconAction(Icons.Outlined.FileCopy, "Duplicate", onDuplicate)
                IconAction(Icons.Outlined.Delete, "Delete", onDelete, tint = HomeTokens.danger)
            }
        }
        Box {
            if (title.isEmpty()) Text("Title", color = HomeTokens.textDim, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            BasicTextField(
                value = title,
                onValueChange = onTitleChange,
                singleLine = true,
                textStyle = TextStyle(color = HomeTokens.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                cursorBrush = SolidColor(HomeTokens.accent),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        updatedAtMs?.let { Text("edited ${age(it, nowMs)}", color = HomeTokens.textDim, fontSize = 10.sp, fontFamily = TerminalTheme.mono) }
        Box(Modifier.weight(1f).padding(top = 6.dp)) {
            if (body.isEmpty()) Text("Write something…", color = HomeTokens.textDim, fontSize = 14.sp)
            BasicTextField(
                value = body,
                onValueChange = onBodyChange,
                textStyle = TextStyle(color = HomeTokens.textPrimary, fontSize = 14.sp, fontFamily = TerminalTheme.mono),
                cursorBrush = SolidColor(HomeTokens.accent),
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/** "now", "5m", "3h", "2d" since [thenMs]. */
private fun age(thenMs: Long, nowMs: Long): String {
    val minutes = ((nowMs - thenMs) / 60_000).coerceAtLeast(0)
    return when {
        minutes < 1 -> "now"
        minutes < 60 -> "${minutes}m"
        minutes < 24 * 60 -> "${minutes / 60}h"
        else -> "${minutes / (24 * 60)}d"
    }
}
