/*
 * Draws one lazy-list row for a pinned note: the note at the given index, then a faded hairline
 * divider unless it is the last pinned row.
 */
package app.zendanix.widget.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.zendanix.ui.home.HomeTokens

internal class PinnedItemContent(
    private val items: List<StickyNote>,
    private val layout: NotesLayout,
    private val maximized: Boolean,
    private val nowMs: Long,
    private val onOpen: (StickyNote) -> Unit,
    private val pinned: List<StickyNote>,
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        val note = items[index]
        // The last row is judged by the size of pinned, so with three pinned notes only index 2
        // skips the divider.
        val isLast = index == pinned.lastIndex
        NoteRow(
            note = note,
            showPreview = layout.showsPreview,
            maximized = maximized,
            nowMs = nowMs,
            onClick = remember(onOpen, note) { OpenPinnedNote(onOpen, note) },
        )
        if (!isLast) {
            HorizontalDivider(
                color = HomeTokens.hairline.copy(alpha = 0.6f),
            )
        }
    }
}
