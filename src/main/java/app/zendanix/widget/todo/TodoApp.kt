package app.zendanix.widget.todo

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import app.zendanix.widget.HomeAppContext
import app.zendanix.widget.HomeAppSpec
import app.zendanix.widget.HomeApplication

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Todo: a to-do list kept on this device by [TodoRepository].
 */
object TodoApp : HomeApplication() {
    /**
     * Used both as the spec id and as the key for this app's state in the state store.
     */
    const val ID = "todo"

    override val spec = HomeAppSpec(
        id = ID,
        name = "Todo",
        description = "Your to-do list — add, complete, star; everything stays on this device",
    )

    @Composable
    override fun Content(context: HomeAppContext) {
        val appContext = LocalContext.current.applicationContext
        val repository = remember { TodoRepository(appContext) }
        val tasks by repository.tasks.collectAsState(initial = null)
        val state = remember { context.stateStore.forApp<TodoState>(ID) { TodoState() } }
        val scope = rememberCoroutineScope()
        // Today's epoch day, fixed for the lifetime of this composition.
        val today = remember { LocalDate.now().toEpochDay() }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // A maximized host always gets the roomy layout; otherwise the available width and
            // height pick one.
            val layout = if (context.isMaximized) TodoLayout.ROOMY else TodoLayout.from(maxWidth, maxHeight)
            TodoContent(
                tasks = tasks,
                section = state.section,
                input = state.input,
                editingTaskId = state.editingTaskId,
                editingText = state.editingText,
                layout = layout,
                todayEpochDay = today,
                isMaximized = context.isMaximized,
                canToggleMaximize = !context.isMaximized && context.onToggleMaximize != null,
                onSectionSelect = remember(tasks, scope, repository) {
                    { selected ->
                        stopEditing(state, scope, tasks, repository)
                        // The section changes only after stopEditing has committed and closed any
                        // open edit.
                        state.section = selected
                    }
                },
                onInputChange = remember { { text -> state.input = text } },
                onSubmitInput = remember(scope, repository) {
                    {
                        // Surrounding spaces are dropped, so "  buy milk " is added as "buy milk",
                        // and whitespace-only input adds nothing.
                        val text = state.input.trim()
                        if (text.isNotEmpty()) {
                            // The box is cleared at once, while the repository write finishes
                            // later on the scope.
                            state.input = ""
                            scope.launch { repository.add(text) }
                        }
                    }
                },
                onToggleDone = remember(scope, repository) {
                    { taskId -> scope.launch { repository.toggleDone(taskId) } }
                },
                onToggleStar = remember(scope, repository) {
                    { taskId -> scope.launch { repository.toggleStar(taskId) } }
                },
                onArchive = remember(scope, repository) {
                    { taskId -> scope.launch { repository.setArchived(taskId, true) } }
                },
                onUnarchive = remember(scope, repository) {
                    { taskId -> scope.launch { repository.setArchived(taskId, false) } }
                },
                onDelete = remember(scope, repository) {
                    { taskId -> scope.launch { repository.delete(taskId) } }
                },
                onStartEditing = remember(tasks, scope, repository) {
                    { task ->
                        if (state.editingTaskId != task.id) {
                            // Starting an edit on a different task saves the previous one first;
                            // tapping the task already being edited skips this block so its typed
                            // text is kept.
                            stopEditing(state, scope, tasks, repository)
                            state.editingTaskId = task.id
                            state.editingText = task.text
                        }
                    }
                },
                onEditingTextChange = remember { { text -> state.editingText = text } },
                onCommitEditing = remember(tasks, scope, repository) {
                    { task -> if (state.editingTaskId == task.id) commitEditing(state, scope, tasks, repository) }
                },
                onStopEditing = remember(tasks, scope, repository) {
                    { task -> if (state.editingTaskId == task.id) stopEditing(state, scope, tasks, repository) }
                },
                onCyclePriority = remember(scope, repository) {
                    { taskId -> scope.launch { repository.cyclePriority(taskId) } }
                },
                onSetDue = remember(scope, repository) {
                    { taskId, epochDay -> scope.launch { repository.setDue(taskId, epochDay) } }
                },
                onArchiveDone = remember(scope, repository) {
                    { scope.launch { repository.archiveDone() } }
                },
                onClearArchived = remember(scope, repository) {
                    { scope.launch { repository.clearArchived() } }
                },
            )
        }
    }

    /**
     * Save the inline edit: an emptied text deletes the task, a changed one is
     * written back. If the edited task no longer exists, the editor is cleared.
     */
    private fun commitEditing(
        state: TodoState,
        scope: CoroutineScope,
        tasks: List<TodoTask>?,
        repository: TodoRepository,
    ) {
        // An empty id means no editor is open, so there is nothing to commit.
        val taskId = state.editingTaskId.ifEmpty { return }
        // The task is looked up in the tasks list captured when the callback was remembered, which
        // is why the callbacks are keyed on tasks. If the list has not loaded or the task is gone,
        // the editor is cleared and nothing is written.
        val task = tasks?.firstOrNull { it.id == taskId } ?: run {
            state.editingTaskId = ""
            state.editingText = ""
            return
        }
        val text = state.editingText.trim()
        when {
            // For example, "   " trims to empty, so the editor closes and the task is deleted.
            text.isEmpty() -> {
                state.editingTaskId = ""
                state.editingText = ""
                scope.launch { repository.delete(taskId) }
            }

            // Unchanged text causes no write, and a changed one is saved without closing the
            // editor; only stopEditing closes it.
            text != task.text ->
                scope.launch { repository.setText(taskId, text) }
        }
    }

    /** Close the inline editor, committing whatever is typed first. */
    private fun stopEditing(
        state: TodoState,
        scope: CoroutineScope,
        tasks: List<TodoTask>?,
        repository: TodoRepository,
    ) {
        // This must run before the fields are cleared, because commitEditing reads editingTaskId
        // and editingText.
        commitEditing(state, scope, tasks, repository)
        state.editingTaskId = ""
        state.editingText = ""
    }
}
