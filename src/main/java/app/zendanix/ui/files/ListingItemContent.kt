/*
 * Renders one file listing row by index and routes taps, long presses and selection toggles to the
 * caller's callbacks. Both highlight and selection match on the entry's name rather than on the
 * entry object.
 */
package app.zendanix.ui.files

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.zendanix.files.EntryKind
import app.zendanix.files.FsEntry

internal class ListingItemContent(
    private val items: List<FsEntry>,
    private val highlight: String?,
    private val selected: Set<String>,
    private val onOpenChild: (String) -> Unit,
    private val onSelect: (FsEntry) -> Unit,
    private val selectionMode: Boolean,
    private val onToggle: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        val isSelected = entry.name in selected
        // A tap on a directory opens it through onOpenChild, passing its name, and a tap on any
        // other kind goes to onSelect. A long press calls onSelect for every kind.
        EntryRow(
            entry = entry,
            onClick = { if (entry.kind == EntryKind.DIRECTORY) onOpenChild(entry.name) else onSelect(entry) },
            onLongClick = { onSelect(entry) },
            highlighted = entry.name == highlight,
            selectionMode = selectionMode,
            selected = isSelected,
            onToggleSelect = { onToggle(entry.name) },
        )
    }
}
