package app.zendanix.widget.todo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme
import app.zendanix.widget.IconAction
import app.zendanix.widget.LabelledAction
import java.time.LocalDate

/**
 * The Todo card's body: section switch, the add field, the task rows (inline edit, done, star,
 * priority, due day, archive or delete) and the bulk actions of each section. Stateless: every
 * change goes out through a callback.
 */
@Composable
fun TodoContent(
    tasks: List<TodoTask>?,
    section: TodoSection,
    input: String,
    editingTaskId: String,
    editingText: String,
    layout: TodoLayout,
    todayEpochDay: Long,
    isMaximized: Boolean,
    canToggleMaximize: Boolean,
    onSectionSelect: (TodoSection) -> Unit,
    onInputChange: (String) -> Unit,
    onSubmitInput: () -> Unit,
    onToggleDone: (String) -> Unit,
    onToggleStar: (String) -> Unit,
    onArchive: (String) -> Unit,
    onUnarchive: (String) -> Unit,
    onDelete: (String) -> Unit,
    onStartEditing: (TodoTask) -> Unit,
    onEditingTextChange: (String) -> Unit,
    onCommitEditing: (TodoTask) -> Unit,
    onStopEditing: (TodoTask) -> Unit,
    onCyclePriority: (String) -> Unit,
    onSetDue: (String, Long) -> Unit,
    onArchiveDone: () -> Unit,
    onClearArchived: () -> Unit,
) {
    // A null list counts as no tasks for filtering and counting, but the empty-list text further
    // down checks tasks != null, so while tasks is null the card shows neither rows nor that text.
    val all = tasks.orEmpty()
    // A task's archived flag must equal "ARCHIVED section chosen", so ACTIVE keeps done tasks that
    // are not archived. The sort puts undone before done (false orders before true), then starred
    // first, then priority by its index in PRIORITY_ORDER, then oldest createdAt first. For
    // example, a starred LOW task sorts above an unstarred HIGH one, and any done task sorts below
    // every undone one. A priority missing from PRIORITY_ORDER gets index -1 and would sort ahead
    // of HIGH.
    val shown = all
        .filter { it.archived == (section == TodoSection.ARCHIVED) }
        .sortedWith(
            compareBy<TodoTask> { it.done }
                .thenByDescending { it.starred }
                .thenBy { PRIORITY_ORDER.indexOf(it.priority) }
                .thenBy { it.createdAt },
        )
    // The add field's placeholder reuses this font size, so the hint and the typed text stay the
    // same size in both states.
    val textStyle = TextStyle(color = HomeTokens.textPrimary, fontSize = if (isMaximized) 16.sp else 14.sp)

    Column(Modifier.fillMaxSize()) {
        // The card's own maximize button sits at the top-end corner; the header leaves it room.
        Row(
            Modifier.fillMaxWidth().padding(end = if (canToggleMaximize) 48.dp else 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This count leaves out done tasks, while the ACTIVE list still shows them. With three
            // unarchived tasks, one of them done, the tab reads "OPEN 2" above three rows.
            val open = all.count { !it.archived && !it.done }
            SectionTab("OPEN $open", section == TodoSection.ACTIVE) { onSectionSelect(TodoSection.ACTIVE) }
            SectionTab("ARCHIVE ${all.count { it.archived }}", section == TodoSection.ARCHIVED) {
                onSectionSelect(TodoSection.ARCHIVED)
            }
        }
        // Only the open section has an add field; archived tasks come only from archiving.
        if (section == TodoSection.ACTIVE) {
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The Box stacks the hint under the field, because BasicTextField draws no
                // placeholder of its own. The hint is composed only while input is empty.
                Box(Modifier.weight(1f)) {
                    if (input.isEmpty()) Text("Add a task", color = HomeTokens.textDim, fontSize = textStyle.fontSize)
                    TaskField(input, onInputChange, textStyle, onDone = onSubmitInput)
                }
                // onSubmitInput takes no argument, so whoever handles it submits its own copy of
                // input. The Add button and the keyboard's Done key both call it.
                IconAction(Icons.Outlined.Add, "Add task", onSubmitInput)
            }
        }
        HorizontalDivider(color = HomeTokens.hairline)
        // The text appears only once the list has loaded (tasks is non-null) and the current
        // section has no tasks.
        if (tasks != null && shown.isEmpty()) {
            Text(
                if (section == TodoSection.ACTIVE) "Nothing to do" else "Nothing archived",
                color = HomeTokens.textDim,
                fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        }
        // weight(1f) gives the list the height left over, which keeps the bulk action pinned below
        // it. Keying rows by task id keeps each row's remembered menu state with its task when
        // re-sorting moves it.
        LazyColumn(Modifier.weight(1f)) {
            items(shown, key = { it.id }) { task ->
                TaskRow(
                    task = task,
                    editing = task.id == editingTaskId,
                    editingText = editingText,
                    roomy = layout == TodoLayout.ROOMY,
                    todayEpochDay = todayEpochDay,
                    textStyle = textStyle,
                    onToggleDone = { onToggleDone(task.id) },
                    onToggleStar = { onToggleStar(task.id) },
                    onArchive = { if (task.archived) onUnarchive(task.id) else onArchive(task.id) },
                    onDelete = { onDelete(task.id) },
                    onStartEditing = { onStartEditing(task) },
                    onEditingTextChange = onEditingTextChange,
                    onCommitEditing = { onCommitEditing(task) },
                    onStopEditing = { onStopEditing(task) },
                    onCyclePriority = { onCyclePriority(task.id) },
                    onSetDue = { day -> onSetDue(task.id, day) },
                )
            }
        }
        // This condition matches the one archiveDone uses, so the button appears only when
        // pressing it would change something.
        if (section == TodoSection.ACTIVE && all.any { it.done && !it.archived }) {
            LabelledAction(Icons.Outlined.Archive, "Archive done tasks", "ARCHIVE DONE", onArchiveDone)
        }
        // Clearing is offered only from the archive view and only while it holds at least one
        // task.
        if (section == TodoSection.ARCHIVED && all.any { it.archived }) {
            LabelledAction(Icons.Outlined.Delete, "Clear the archive", "CLEAR ARCHIVE", onClearArchived, tint = HomeTokens.danger)
        }
    }
}

/**
 * Only the position in this list matters: it is the sort key, so index 0 (HIGH) sorts first.
 */
private val PRIORITY_ORDER = listOf(TodoTask.PRIORITY_HIGH, TodoTask.PRIORITY_NORMAL, TodoTask.PRIORITY_LOW)

/**
 * The label doubles as the click label for accessibility. The selected tab is drawn in the accent
 * color, the other one dimmed.
 */
@Composable
private fun SectionTab(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        color = if (selected) HomeTokens.accent else HomeTokens.textDim,
        fontSize = 10.sp,
        fontFamily = TerminalTheme.mono,
        letterSpacing = 1.sp,
        modifier = Modifier.clickable(onClickLabel = label, onClick = onClick).padding(vertical = 6.dp),
    )
}

/**
 * Draws one task. With editing on, the text becomes a TaskField and a SAVE action appears. A
 * compact row hides the priority when it is NORMAL, the due day when it is unset (0), and the
 * archive toggle unless the task is already archived. A ROOMY row shows all three.
 */
@Composable
private fun TaskRow(
    task: TodoTask,
    editing: Boolean,
    editingText: String,
    roomy: Boolean,
    todayEpochDay: Long,
    textStyle: TextStyle,
    onToggleDone: () -> Unit,
    onToggleStar: () -> Unit,
    onArchive: () -> Unit,
    onDelete: () -> Unit,
    onStartEditing: () -> Unit,
    onEditingTextChange: (String) -> Unit,
    onCommitEditing: () -> Unit,
    onStopEditing: () -> Unit,
    onCyclePriority: () -> Unit,
    onSetDue: (Long) -> Unit,
) {
    // This flag is held per row. Because rows are keyed by task id, it follows its task through
    // re-sorting.
    var dueMenu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // The content description names the task text, so screen readers can tell rows apart.
        IconAction(
            if (task.done) Icons.Outlined.CheckBox else Icons.Outlined.CheckBoxOutlineBlank,
            if (task.done) "Mark ${task.text} not done" else "Mark ${task.text} done",
            onToggleDone,
        )
        Box(Modifier.weight(1f).padding(horizontal = 4.dp)) {
            if (editing) {
                // The keyboard's Done key leaves editing through onStopEditing. Only the SAVE
                // action calls onCommitEditing.
                TaskField(editingText, onEditingTextChange, textStyle, onDone = onStopEditing)
            } else {
                // Tapping the text starts inline editing. A ROOMY row allows three lines, a
                // compact one a single line, and both end overflow with an ellipsis.
                Text(
                    task.text,
                    style = textStyle.copy(
                        color = if (task.done) HomeTokens.textDim else HomeTokens.textPrimary,
                        textDecoration = if (task.done) TextDecoration.LineThrough else null,
                    ),
                    maxLines = if (roomy) 3 else 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth().clickable(onClickLabel = "Edit", onClick = onStartEditing),
                )
            }
        }
        if (editing) {
            LabelledAction(Icons.Outlined.CheckBox, "Save", "SAVE", onCommitEditing)
        }
        // Tapping the label steps through the priorities via the callback. HIGH is drawn in the
        // danger color.
        if (roomy || task.priority != TodoTask.PRIORITY_NORMAL) {
            Text(
                task.priority,
                color = if (task.priority == TodoTask.PRIORITY_HIGH) HomeTokens.danger else HomeTokens.textDim,
                fontFamily = TerminalTheme.mono,
                fontSize = 11.sp,
                modifier = Modifier.clickable(onClickLabel = "Priority", onClick = onCyclePriority).padding(6.dp),
            )
        }
        // A dueDay of 0 means no date. The label turns red only for a set, past, undone day: with
        // today at 19000, a dueDay of 18999 reads "overdue" in red, and turns dim once the task is
        // done.
        if (roomy || task.dueDay != 0L) {
            Box {
                Text(
                    dueLabel(task.dueDay, todayEpochDay),
                    color = if (task.dueDay != 0L && task.dueDay < todayEpochDay && !task.done) HomeTokens.danger else HomeTokens.textDim,
                    fontFamily = TerminalTheme.mono,
                    fontSize = 11.sp,
                    modifier = Modifier.clickable(onClickLabel = "Due day") { dueMenu = true }.padding(6.dp),
                )
                DropdownMenu(expanded = dueMenu, onDismissRequest = { dueMenu = false }) {
                    // The options are offsets from todayEpochDay (0, +1 and +7), and "No date"
                    // sends 0 to clear the day. Each item closes the menu before it reports the
                    // chosen day.
                    listOf("Today" to todayEpochDay, "Tomorrow" to todayEpochDay + 1, "Next week" to todayEpochDay + 7, "No date" to 0L)
                        .forEach { (label, day) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = { dueMenu = false; onSetDue(day) })
                        }
                }
            }
        }
        // The star is shown on every row, so starring never depends on the layout.
        IconAction(
            if (task.starred) Icons.Outlined.Star else Icons.Outlined.StarBorder,
            if (task.starred) "Unstar" else "Star",
            onToggleStar,
        )
        // Archived rows always show this toggle, so a compact archived row can still be
        // unarchived.
        if (roomy || task.archived) {
            IconAction(if (task.archived) Icons.Outlined.Unarchive else Icons.Outlined.Archive, if (task.archived) "Unarchive" else "Archive", onArchive)
        }
        // Delete is offered only on archived tasks, so an open task has to be archived before it
        // can be deleted.
        if (task.archived) {
            IconAction(Icons.Outlined.Delete, "Delete", onDelete, tint = HomeTokens.danger)
        }
    }
}

/** One line of task text; the keyboard's Done key calls [onDone]. */
@Composable
private fun TaskField(value: String, onValueChange: (String) -> Unit, textStyle: TextStyle, onDone: () -> Unit) {
    // singleLine plus ImeAction.Done makes the Enter or Done key call onDone instead of inserting
    // a line break.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = textStyle,
        cursorBrush = SolidColor(HomeTokens.accent),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** "today", "tomorrow", "overdue" or the date; "due" when none is set. */
private fun dueLabel(dueDay: Long, today: Long): String = when {
    // 0 is checked first. Otherwise it would fall into the "dueDay < today" branch and read as
    // "overdue".
    dueDay == 0L -> "due"
    // With today = 19000: 19000 gives "today", 19001 gives "tomorrow", 18990 gives "overdue", and
    // 19007 falls through to LocalDate's ISO form, yyyy-MM-dd.
    dueDay == today -> "today"
    dueDay == today + 1 -> "tomorrow"
    dueDay < today -> "overdue"
    else -> LocalDate.ofEpochDay(dueDay).toString()
}
