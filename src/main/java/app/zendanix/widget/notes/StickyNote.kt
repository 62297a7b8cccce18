package app.zendanix.widget.notes

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.Serializable

/** One note. [updatedAtMs] is 0 until the note is first saved after creation. */
@Serializable
data class StickyNote(
    val id: String,
    val title: String = "",
    val body: String = "",
    val pinned: Boolean = false,
    val createdAtMs: Long,
    val updatedAtMs: Long = 0L,
)

/** List bookkeeping for the notes: insert or replace by id, remove, duplicate. */
object NoteOps {
    /** Replaces the note with the same id in place, or puts a new note first. */
    fun upsert(list: List<StickyNote>, note: StickyNote): List<StickyNote> =
        if (list.any { it.id == note.id }) list.map { if (it.id == note.id) note else it } else listOf(note) + list

    fun remove(list: List<StickyNote>, id: String): List<StickyNote> = list.filterNot { it.id == id }

    /** A copy under [newId], created and updated at [nowMs]. */
    fun duplicate(note: StickyNote, newId: String, nowMs: Long): StickyNote =
        note.copy(id = newId, createdAtMs = nowMs, updatedAtMs = nowMs)
}

private val Context.notesDataStore: DataStore<Preferences> by preferencesDataStore(name = "notes")

/** The notes, kept on this device as one JSON list through [NotesCodec]. */
class NotesRepository(context: Context) {
    private val store = context.applicationContext.notesDataStore
    private val key = stringPreferencesKey("notes")

    val notes: Flow<List<StickyNote>> = store.data.map { NotesCodec.decode(it[key]) }

    suspend fun save(notes: List<StickyNote>) {
        store.edit { it[key] = NotesCodec.encode(NotesCodec.sanitize(notes)) }
    }
}

/** The list's order; [next] cycles through them. */
enum class NotesSort(val label: String) {
    UPDATED("RECENT"),
    CREATED("NEWEST"),
    TITLE("A–Z");

    fun next(): NotesSort = entries[(ordinal + 1) % entries.size]
}

/** The Notes card's state, kept in the Home app state store: the editor's draft and the list's query and sort. */
class NotesState {
    /** The note being edited, or "" for a new draft. */
    var editorId by mutableStateOf("")
    var editorOpen by mutableStateOf(false)
    var draftTitle by mutableStateOf("")
    var draftBody by mutableStateOf("")
    var draftPinned by mutableStateOf(false)
    var query by mutableStateOf("")
    var sort by mutableStateOf(NotesSort.UPDATED)
}
