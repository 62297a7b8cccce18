package app.zendanix.ui.files

import app.zendanix.files.AreaPath
import app.zendanix.files.ReadResult
import app.zendanix.files.StorageArea
import app.zendanix.files.StreamWriteOpen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.IOException

/** The text editor over file [path] of [area]; loads at once, saves whole through an atomic write. */
internal class EditorViewModel(
    private val area: StorageArea,
    val path: AreaPath,
    private val scope: CoroutineScope,
) : EditorSurface {
    companion object {
        const val MAX_BYTES = 2L * 1024 * 1024
    }

    private val _state = MutableStateFlow(EditorState(path.name))
    override val state: StateFlow<EditorState> = _state.asStateFlow()

    @Volatile
    private var pendingLeaveAfter = false

    init {
        load()
    }

    private fun load() {
        _state.value = _state.value.copy(loading = true, loadError = null)
        scope.launch(Dispatchers.IO) {
            _state.value = when (val r = area.read(path, MAX_BYTES)) {
                is ReadResult.Ok -> _state.value.copy(text = r.bytes.toString(Charsets.UTF_8), loading = false, dirty = false)
                is ReadResult.TooLarge -> _state.value.copy(loading = false, loadError = "The file is too large to edit (${r.sizeBytes / 1024} KB).")
                is ReadResult.Error -> _state.value.copy(loading = false, loadError = r.reason)
            }
        }
    }

    override fun editText(text: String) {
        _state.value = _state.value.copy(text = text, dirty = true)
    }

    override fun save() = save(leaveAfter = false)

    private fun save(leaveAfter: Boolean) {
        _state.value = _state.value.copy(saving = true, backGuard = false)
        scope.launch(Dispatchers.IO) {
            if (area.stat(path) == null) {
                pendingLeaveAfter = leaveAfter
                _state.update { it.copy(saving = false, saveConfirm = SaveConfirmState(missing = true)) }
            } else {
                write(leaveAfter)
            }
        }
    }

    private fun write(leaveAfter: Boolean) {
        val text = _state.value.text
        val error = when (val w = area.openWrite(path)) {
            is StreamWriteOpen.Ok -> try {
                w.session.output.write(text.toByteArray(Charsets.UTF_8))
                w.session.commit()
                null
            } catch (e: IOException) {
                w.session.abort()
                e.message ?: "the write failed"
            }
            is StreamWriteOpen.Error -> w.reason
        }
        _state.update { s ->
            if (error == null) {
                s.copy(saving = false, saveError = null, dirty = s.text != text, closed = leaveAfter)
            } else {
                s.copy(saving = false, saveError = "Could not save ${path.name}: $error")
            }
        }
    }

    override fun retryLoad() = load()

    override fun dismissSaveError() {
        _state.value = _state.value.copy(saveError = null)
    }

    override fun resolveSaveConfirm(saveAnyway: Boolean) {
        _state.value = _state.value.copy(saveConfirm = null, saving = saveAnyway)
        val leaveAfter = pendingLeaveAfter
        pendingLeaveAfter = false
        if (saveAnyway) scope.launch(Dispatchers.IO) { write(leaveAfter = leaveAfter) }
    }

    override fun keepEditing() {
        _state.value = _state.value.copy(backGuard = false)
    }

    override fun discardAndLeave() {
        _state.value = _state.value.copy(backGuard = false, closed = true)
    }

    override fun saveFromGuard() = save(leaveAfter = true)

    /** Leaves at once when nothing is unsaved, else asks. */
    override fun requestBackGuard() {
        _state.value = if (_state.value.dirty) _state.value.copy(backGuard = true) else _state.value.copy(closed = true)
    }
}
