package app.zendanix.widget.notes

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zendanix.widget.HomeAppContext
import app.zendanix.widget.HomeAppSpec
import app.zendanix.widget.HomeApplication
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * Notes app — quick capture for commands, reminders, ideas and snippets, stored on this device
 * via [NotesRepository], with [NoteOps] doing the list bookkeeping.
 *
 * Two views in one cell: a list (tap the +, type, done — empty notes aren't saved) and an
 * in-cell editor. The editor buffers edits in [NotesState] and persists on Done, system BACK,
 * pin toggle, duplicate and opening the terminal. "Copy" puts the note body on the clipboard.
 */
object NotesApp : HomeApplication() {
    /**
     * Used both as the spec id and as the key for this app's state in the store.
     */
    const val ID = "notes"
    override val spec = HomeAppSpec(
        id = ID,
        name = "Notes",
        description = "Quick capture — commands, reminders, ideas, snippets, stored on this device",
    )

    @Composable
    @Suppress("LongMethod")
    override fun Content(context: HomeAppContext) {
        val appContext = LocalContext.current.applicationContext
        // Built from the application context so the repository never holds the Activity.
        val repository = remember { NotesRepository(appContext) }
        val scope = rememberCoroutineScope()
        // Until the repository first emits, the list is empty, so an editor opened on an existing
        // id stays hidden until the notes arrive.
        val notes by repository.notes.collectAsStateWithLifecycle(initialValue = emptyList())
        // The NotesState is fetched from the host's store under ID. The lambda only supplies
        // defaults when nothing is stored yet.
        val state = remember { context.stateStore.forApp(ID) { NotesState() } }
        val now = remember { System.currentTimeMillis() } // fixed reference time passed to list and editor

        // Resolves the open note from the latest list. An empty editorId means a new draft and
        // gives null, as does an id no longer in the list.
        val editing = state.editorId.ifEmpty { null }?.let { id -> notes.firstOrNull { it.id == id } }
        val clipboard = LocalClipboardManager.current
        val toastContext = LocalContext.current

        // Persist the draft as a note without touching editor state. No-op when empty.
        fun commitDraft(): List<StickyNote> {
            // The title is trimmed and capped at 200 chars, while the body is capped at 10000 and
            // left untrimmed. A draft that is blank in both is never saved.
            val title = state.draftTitle.trim().take(200)
            val body = state.draftBody.take(10000)
            if (title.isBlank() && body.isBlank()) return notes
            val nowMs = System.currentTimeMillis()
            // An existing note keeps its id and createdAtMs. Only a new draft gets a fresh
            // UUID and a creation time, and once saved it is the open note.
            val base = editing ?: StickyNote(
                id = UUID.randomUUID().toString(),
                createdAtMs = nowMs,
            )
            val saved = NoteOps.upsert(
                notes,
                base.copy(title = title, body = body, pinned = state.draftPinned, updatedAtMs = nowMs),
            )
            // Not the card's child: Send to terminal disposes the card before this save may run.
            scope.launch(NonCancellable) {
                repository.save(saved)
                state.editorId = base.id
            }
            return saved
        }
        // Persist the draft (if non-empty) and close the editor — used by Done and system BACK.
        val onDone = {
            commitDraft()
            state.editorOpen = false
        }
        // Editing dangles if the backing note was deleted away; show the list instead.
        val showEditor = state.editorOpen && (state.editorId.isEmpty() || editing != null)
        // Only claims BACK while the editor is visible, so BACK in list view still reaches the
        // host.
        BackHandler(enabled = showEditor) { onDone() }

        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Always ROOMY when this app is maximized.
            val layout = if (context.isMaximized) NotesLayout.ROOMY
                         else NotesLayout.from(maxWidth.value, maxHeight.value)

            if (showEditor) {
                // updatedAtMs is passed as null when the stored value is zero or less.
                NotesEditor(
                    title = state.draftTitle,
                    body = state.draftBody,
                    pinned = state.draftPinned,
                    updatedAtMs = editing?.updatedAtMs?.takeIf { it > 0 },
                    nowMs = now,
                    isExisting = editing != null,
                    maximized = context.isMaximized,
                    onTitleChange = { state.draftTitle = it },
                    onBodyChange = { state.draftBody = it },
                    onTogglePin = {
                        state.draftPinned = !state.draftPinned
                        commitDraft() // persist immediately
                    },
                    onDone = onDone,
                    onDelete = {
                        val id = state.editorId
                        state.editorOpen = false
                        if (id.isNotEmpty()) scope.launch { repository.save(NoteOps.remove(notes, id)) }
                    },
                    onCopy = {
                        clipboard.setText(AnnotatedString(state.draftBody))
                        Toast.makeText(toastContext, "Copied", Toast.LENGTH_SHORT).show()
                    },
                    onTerminal = {
                        commitDraft()
                        state.editorOpen = false
                        context.nav.openTerminalWith(state.draftBody)
                    },
                    onDuplicate = {
                        val committed = commitDraft()
                        val src = editing
                        if (src != null) {
                            // The copy is built from the current draft text, not the stored note,
                            // with a new id and the current time.
                            val copy = NoteOps.duplicate(
                                src.copy(title = state.draftTitle, body = state.draftBody),
                                UUID.randomUUID().toString(),
                                System.currentTimeMillis(),
                            )
                            scope.launch { repository.save(NoteOps.upsert(committed, copy)) }
                            // Closing happens only after duplicating an existing note. With a new
                            // draft the editor stays open.
                            state.editorOpen = false
                        }
                    },
                )
            } else {
                NotesList(
                    notes = notes,
                    query = state.query,
                    sort = state.sort,
                    onCycleSort = { state.sort = state.sort.next() },
                    nowMs = now,
                    layout = layout,
                    maximized = context.isMaximized,
                    // Offer maximize only when not maximized and the host supports toggling it.
                    showMaximize = !context.isMaximized && context.onToggleMaximize != null,
                    onQueryChange = { state.query = it },
                    onNewNote = {
                        state.draftTitle = ""
                        state.draftBody = ""
                        state.draftPinned = false
                        state.editorId = ""
                        state.editorOpen = true
                    },
                    onOpenNote = { n ->
                        state.draftTitle = n.title
                        state.draftBody = n.body
                        state.draftPinned = n.pinned
                        state.editorId = n.id
                        state.editorOpen = true
                    },
                )
            }
        }
    }

}
