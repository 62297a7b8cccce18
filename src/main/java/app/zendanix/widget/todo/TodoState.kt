package app.zendanix.widget.todo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Which tasks the list shows: the open list (done ones included) or the archive. */
enum class TodoSection { ACTIVE, ARCHIVED }

/** The Todo card's UI state, kept in the Home app state store across pages. */
class TodoState {
    var section by mutableStateOf(TodoSection.ACTIVE)
    var input by mutableStateOf("")
    /** The task being edited inline, or "" when none is. */
    var editingTaskId by mutableStateOf("")
    var editingText by mutableStateOf("")
}

/** The card's two size-driven layouts; ROOMY shows the priority, due and archive controls on every row. */
enum class TodoLayout {
    COMPACT,
    ROOMY;

    companion object {
        fun from(width: Dp, height: Dp): TodoLayout = if (width >= 420.dp && height >= 200.dp) ROOMY else COMPACT
    }
}
