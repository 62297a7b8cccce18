/*
 * Keeps every to-do task as one JSON string under a single preferences key and exposes the decoded
 * list as a Flow. Each write goes through update, which decodes the stored string, applies a list
 * transform and writes the result back within one DataStore edit. change narrows a transform to
 * the task with a given id. decode is used both for reading and inside every write.
 */
package app.zendanix.widget.todo

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private val Context.todoDataStore: DataStore<Preferences> by preferencesDataStore(name = "todo")

/** The to-do list, kept on this device as one JSON list of [TodoTask]s. */
class TodoRepository(context: Context) {
    private val store = context.applicationContext.todoDataStore
    private val tasksKey = stringPreferencesKey("tasks")
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(TodoTask.serializer())

    /** The tasks, oldest first; an unreadable store reads as empty. */
    val tasks: Flow<List<TodoTask>> = store.data.map { decode(it[tasksKey]) }

    // New tasks are appended at the end, which keeps the stored list in oldest-first order.
    suspend fun add(text: String) = update { it + TodoTask(id = UUID.randomUUID().toString(), text = text, createdAt = System.currentTimeMillis()) }

    suspend fun toggleDone(id: String) = change(id) { it.copy(done = !it.done) }

    suspend fun toggleStar(id: String) = change(id) { it.copy(starred = !it.starred) }

    suspend fun setArchived(id: String, archived: Boolean) = change(id) { it.copy(archived = archived) }

    suspend fun delete(id: String) = update { list -> list.filterNot { it.id == id } }

    suspend fun setText(id: String, text: String) = change(id) { it.copy(text = text) }

    suspend fun cyclePriority(id: String) = change(id) { it.copy(priority = TodoTask.cycled(it.priority)) }

    /** [epochDay] 0 clears the due day. */
    suspend fun setDue(id: String, epochDay: Long) = change(id) { it.copy(dueDay = epochDay) }

    suspend fun archiveDone() = update { list -> list.map { if (it.done && !it.archived) it.copy(archived = true) else it } }

    suspend fun clearArchived() = update { list -> list.filterNot { it.archived } }

    // If no task has the given id, every task stays as it is and the unchanged list is still
    // written back.
    private suspend fun change(id: String, edit: (TodoTask) -> TodoTask) =
        update { list -> list.map { if (it.id == id) edit(it) else it } }

    private suspend fun update(transform: (List<TodoTask>) -> List<TodoTask>) {
        // The decode runs inside edit, so the transform sees the latest stored value. If that
        // value cannot be decoded, the transform is applied to an empty list, and its result
        // replaces what was stored.
        store.edit { prefs -> prefs[tasksKey] = json.encodeToString(serializer, transform(decode(prefs[tasksKey]))) }
    }

    private fun decode(raw: String?): List<TodoTask> =
        if (raw.isNullOrEmpty()) emptyList()
        else try {
            json.decodeFromString(serializer, raw).map { it.copy(priority = TodoTask.sanitized(it.priority)) }
        } catch (_: Exception) {
            // Any decoding exception reads as an empty list instead of failing the flow.
            emptyList()
        }
}
