package app.zendanix.ui.terminal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.zendanix.terminal.TerminalSessionManager

// A @Composable function type cannot be a supertype, so the tab row's item slot calls invoke.
internal class SessionTabItem(
    private val items: List<Any>,
    private val selectedId: Long?,
    private val onSelect: (Long) -> Unit,
    private val onClose: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast assumes every element is a SessionEntry; any other type throws
        // ClassCastException.
        val session = items[index] as TerminalSessionManager.SessionEntry
        // A tab is selected by id match, so a null selectedId leaves every tab unselected.
        SessionTab(
            entry = session,
            selected = session.id == selectedId,
            onSelect = onSelect,
            onClose = onClose,
        )
    }
}
