/*
 * Holds the Files screen's state in many separate flows that the UI reads, with _state holding the
 * current ExplorerCore snapshot of area, folder and entries. UI calls check the current snapshot
 * on the caller's thread, then pass storage work to io, which writes new core states back into
 * _state. Long work goes through runOp or runZip with progress flows. A name clash parks an
 * OpsCommand in _confirmReplace, and confirmReplace later resumes from that command. The
 * generation counters searchGen and zipGen let a newer request supersede an older one.
 */
package app.zendanix

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.zendanix.files.AreaId
import app.zendanix.files.AreaPath
import app.zendanix.files.BookmarkStore
import app.zendanix.files.EntryKind
import app.zendanix.files.ExplorerCore
import app.zendanix.files.ExplorerOps
import app.zendanix.files.FileSearch
import app.zendanix.files.FsEntry
import app.zendanix.files.MultiSelectOps
import app.zendanix.files.OpenWithDefaults
import app.zendanix.files.PathSafety
import app.zendanix.files.PendingTransfer
import app.zendanix.files.RecentFolder
import app.zendanix.files.StorageArea
import app.zendanix.files.TerminalLaunch
import app.zendanix.files.TerminalLaunchResolution
import app.zendanix.files.ZipArchiveOps
import app.zendanix.files.openTerminalHereProblem
import app.zendanix.files.saf.AndroidDocumentArea
import app.zendanix.files.saf.FileShareOps
import app.zendanix.files.saf.SafFolderInfo
import app.zendanix.files.saf.SafFolderState
import app.zendanix.files.terminalLaunchDirectory
import app.zendanix.runtime.RuntimeManager
import app.zendanix.settings.SettingsRepository
import app.zendanix.ui.files.CompressDialogState
import app.zendanix.ui.files.DeleteConfirmState
import app.zendanix.ui.files.EditorViewModel
import app.zendanix.ui.files.MultiDeleteConfirm
import app.zendanix.ui.files.NewEntryDialog
import app.zendanix.ui.files.OpenWithReady
import app.zendanix.ui.files.OpsCommand
import app.zendanix.ui.files.OpsNotice
import app.zendanix.ui.files.RenameEntryDialog
import app.zendanix.ui.files.ReplaceRequest
import app.zendanix.ui.files.ShareReady
import app.zendanix.ui.files.TransferActivity
import app.zendanix.ui.files.ZipProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The Files screen's state: the areas (the guest Linux rootfs, Android folders), the folder shown,
 * selection, clipboard, search, dialogs, progress and notices. Storage work runs on
 * [Dispatchers.IO] through [ExplorerCore] and [ExplorerOps]; the bodies of several entries are the
 * root-package functions and classes ([loadGuestArea], [registerSafFolder], [RunOpAction], ...).
 */
class FilesViewModel(application: Application) : AndroidViewModel(application) {
    /** A copy/move whose bytes so far [probe] reads, shown as [label]. */
    data class TransferSpec(val probe: (() -> Long)?, val move: Boolean, val label: String, val totalBytes: Long?)

    /** Search mode: the query, the last outcome and whether a search runs. */
    internal data class SearchUi(val query: String = "", val outcome: FileSearch.SearchOutcome? = null, val running: Boolean = false)

    /** The extract dialog: the zip and the folder typed to extract into. */
    internal data class ExtractDialog(val zip: AreaPath, val target: String, val error: String? = null)

    internal val settingsRepository = SettingsRepository(application)
    internal val core = ExplorerCore()
    /**
     * Maps each open area's id to its StorageArea. It is read from IO coroutines and the main
     * thread alike. A missing id means the area is not open, and most callers then silently do
     * nothing.
     */
    internal val areaById: MutableMap<AreaId, StorageArea> = ConcurrentHashMap()

    /**
     * Every navigation replaces this whole value with what core returns, so concurrent io jobs
     * race and the last write wins.
     */
    internal val _state = MutableStateFlow(core.initial())
    internal val _notice = MutableStateFlow<OpsNotice?>(null)
    /**
     * Each notice carries a number larger than the one before, so repeating the same text still
     * produces a different notice.
     */
    internal var noticeSeq = 0L
    internal val _safFolders = MutableStateFlow<List<SafFolderInfo>>(emptyList())
    /**
     * Starts true until loadGuestArea reports the guest; attachGuestArea reads it right after
     * loading.
     */
    internal val _guestUnavailable = MutableStateFlow(true)
    internal val _transfer = MutableStateFlow<TransferActivity?>(null)
    /**
     * The job publishing the current transfer's progress; publishTransfer cancels it before
     * starting the next one.
     */
    internal var transferSampler: Job? = null
    /**
     * Bumped by every search and by exitSearch; a search publishes its result only if the value is
     * still the one it took.
     */
    @Volatile internal var searchGen = 0L
    /**
     * runZip takes a new value for each run, and cancelZip only bumps it.
     */
    @Volatile internal var zipGen = 0L
    internal val _newDialog = MutableStateFlow<NewEntryDialog?>(null)
    internal val _renameDialog = MutableStateFlow<RenameEntryDialog?>(null)
    internal val _confirmReplace = MutableStateFlow<ReplaceRequest?>(null)
    internal val _deleteConfirm = MutableStateFlow<DeleteConfirmState?>(null)
    internal val _multiDelete = MutableStateFlow<MultiDeleteConfirm?>(null)
    internal val _compressDialog = MutableStateFlow<CompressDialogState?>(null)
    internal val _extractDialog = MutableStateFlow<ExtractDialog?>(null)
    internal val _zipProgress = MutableStateFlow<ZipProgress?>(null)
    internal val _search = MutableStateFlow<SearchUi?>(null)
    /**
     * Holds entry names within the folder shown, not paths, so it is cleared on almost every
     * navigation.
     */
    internal val _selection = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Each pending item keeps its source area id and full path, so the clipboard survives
     * navigation until paste or clear.
     */
    internal val _clipboard = MutableStateFlow<List<PendingTransfer>>(emptyList())
    internal val _shareReady = MutableStateFlow<ShareReady?>(null)
    internal val _openWith = MutableStateFlow<OpenWithReady?>(null)
    internal val _editor = MutableStateFlow<EditorViewModel?>(null)

    /** The bookmarked folders (Home's "Folders"). */
    internal val bookmarks: StateFlow<List<RecentFolder>> =
        RecentFoldersFlow(settingsRepository.folderBookmarksRecord).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** A folder asked for before its area was there (the guest before READY). */
    private var pendingOpen: RecentFolder? = null

    init {
        viewModelScope.launch { RuntimeManager.state.collect(RuntimeStateCollector(this@FilesViewModel)) }
        viewModelScope.launch { RecentFolderFlow(_state).collect(RecentFolderSaver(this@FilesViewModel)) }
        // Re-registers Android folders granted in earlier runs. getTreeDocumentId throws for a URI
        // that is not a document tree, so the filter keeps only readable tree grants.
        viewModelScope.launch(Dispatchers.IO) {
            application.contentResolver.persistedUriPermissions
                .filter { it.isReadPermission && runCatching { android.provider.DocumentsContract.getTreeDocumentId(it.uri) }.isSuccess }
                .forEach { registerSafFolder(it.uri.toString(), application) }
        }
    }

    /**
     * Fire-and-forget launch on IO in viewModelScope. Callers get no Job, and the work ends when
     * the view model is cleared.
     */
    private fun io(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) { block() }
    }

    internal fun notify(text: String, isError: Boolean) {
        // The lock keeps numbers distinct when several IO coroutines notify at once.
        _notice.value = synchronized(this) { OpsNotice(text, isError, ++noticeSeq) }
    }

    internal fun dismissNotice() {
        _notice.value = null
    }

    /**
     * Null when no area is open or the open area has been removed from areaById.
     */
    private fun currentArea(): StorageArea? = _state.value.areaId?.let { areaById[it] }

    /** Attaches the guest's rootfs as the "Linux" area, then opens the folder asked for or last seen. */
    internal suspend fun attachGuestArea() {
        withContext(Dispatchers.IO) {
            loadGuestArea(getApplication())
            // Returns before pendingOpen is cleared, so a folder requested while the guest is down
            // stays pending for the next attach.
            if (_guestUnavailable.value) return@withContext
            // A pending request wins; otherwise the first saved recent-folder record is used, but
            // only if its kind, key and path are all present.
            val wanted = pendingOpen ?: RecentFolderMapFlow(
                settingsRepository.recentFolderRecord.mapNotNull { (kind, key, path) ->
                    if (kind != null && key != null && path != null) Triple(kind, key, path) else null
                },
            ).firstOrNull()
            // Cleared once the guest is up, so each request is tried at most once.
            pendingOpen = null
            // A remembered folder whose area is not registered (for example a removed Android
            // folder) is ignored, leaving the current folder as it is.
            if (wanted != null && areaById[wanted.areaId] != null) _state.value = core.openPath(wanted.areaId, wanted.path)
        }
    }

    // Navigation

    private fun leaveModes() {
        _selection.value = emptySet()
        if (_search.value != null) exitSearch()
    }

    internal fun openRecentFolder(folder: RecentFolder) {
        leaveModes()
        // Only the latest request is kept; attachGuestArea consumes it once the area exists.
        if (areaById[folder.areaId] == null) {
            pendingOpen = folder
            return
        }
        io { _state.value = core.openPath(folder.areaId, folder.path) }
    }

    /**
     * Unlike openRecentFolder and switchArea, this leaves search mode alone and only drops the
     * selection.
     */
    internal fun openChild(name: String) {
        _selection.value = emptySet()
        io { _state.value = core.openChild(name) }
    }

    internal fun navigateUp() {
        _selection.value = emptySet()
        io { _state.value = core.navigateUp() }
    }

    internal fun openBreadcrumb(path: AreaPath) {
        val id = _state.value.areaId ?: return
        _selection.value = emptySet()
        io { _state.value = core.openPath(id, path) }
    }

    internal fun switchArea(id: AreaId) {
        leaveModes()
        io { _state.value = core.switchArea(id) }
    }

    internal fun refresh() {
        io { _state.value = core.refresh() }
    }

    // Search

    internal fun openSearch() {
        _selection.value = emptySet()
        _search.value = SearchUi()
    }

    internal fun exitSearch() {
        // The bump comes before clearing, so a search still running sees a changed number and
        // cannot reopen the search UI.
        searchGen++
        _search.value = null
    }

    internal fun search(query: String) {
        val area = currentArea() ?: return
        val gen = ++searchGen
        // The previous outcome stays visible while the new query runs.
        _search.value = SearchUi(query, _search.value?.outcome, running = true)
        io {
            val outcome = SearchOutcomeAction(area, query, this, gen)()
            // Example: "a" takes gen 1 and "ab" takes gen 2; if "a" finishes last, it sees
            // searchGen 2 and its result is dropped.
            if (searchGen == gen) _search.value = SearchUi(query, outcome, running = false)
        }
    }

    /** Opens the folder holding [result] with it highlighted (a folder hit opens that folder). */
    internal fun openSearchResult(result: FileSearch.SearchResult) {
        val id = _state.value.areaId ?: return
        exitSearch()
        io {
            // A folder hit opens the folder itself; a file hit opens its parent with the file's
            // name passed along. A path with no parent falls back to "/".
            _state.value = if (result.kind == EntryKind.DIRECTORY) {
                core.openPath(id, result.path)
            } else {
                core.openPath(id, result.path.parent ?: AreaPath("/"), result.name)
            }
        }
    }

    // Selection

    internal fun select(entry: FsEntry) {
        // Adding a name to a set, so selecting the same entry twice changes nothing.
        _selection.value = _selection.value + entry.name
    }

    internal fun toggleSelect(name: String) {
        val now = _selection.value
        _selection.value = if (name in now) now - name else now + name
    }

    internal fun selectAll() {
        _selection.value = _state.value.entries.map { it.name }.toSet()
    }

    internal fun clearSelection() {
        _selection.value = emptySet()
    }

    /**
     * The result follows the folder listing's order, and selected names no longer in the listing
     * are skipped.
     */
    private fun selectedEntries(): List<FsEntry> = _state.value.entries.filter { it.name in _selection.value }

    private fun selectedPath(): AreaPath? {
        // Yields a path only when exactly one name is selected; zero or several give null.
        val name = _selection.value.singleOrNull() ?: return null
        return _state.value.path?.let { ExplorerOps.composeChild(it, name) }
    }

    // Operations through RunOpAction

    internal fun runOp(transfer: TransferSpec? = null, op: () -> ExplorerOps.OpOutcome?) {
        io { RunOpAction(this, transfer, op)() }
    }

    internal fun publishTransfer(spec: TransferSpec) {
        // Cancelling first keeps one sampler from this path at a time.
        transferSampler?.cancel()
        transferSampler = viewModelScope.launch(Dispatchers.IO) { TransferPublisher(spec, this@FilesViewModel)() }
    }

    internal fun requestNew(folder: Boolean) {
        val s = _state.value
        // Both an area and a folder are needed, else no dialog opens.
        _newDialog.value = NewEntryDialog(s.areaId ?: return, s.path ?: return, folder)
    }

    internal fun submitNew(name: String) {
        val dialog = _newDialog.value ?: return
        val area = areaById[dialog.areaId] ?: return
        io { SubmitNewNameJob(this, dialog, area, name)() }
    }

    internal fun dismissNew() {
        _newDialog.value = null
    }

    internal fun requestRename() {
        val s = _state.value
        val path = selectedPath() ?: return
        // The dialog starts with the current name, and the selection is dropped once the dialog
        // holds the path.
        _renameDialog.value = RenameEntryDialog(s.areaId ?: return, path, path.name)
        _selection.value = emptySet()
    }

    internal fun submitRename(newName: String) {
        val dialog = _renameDialog.value ?: return
        val area = areaById[dialog.areaId] ?: return
        io { SubmitRenameJob(this, area, dialog, newName)() }
    }

    internal fun dismissRename() {
        _renameDialog.value = null
    }

    internal fun requestDelete() {
        val area = currentArea() ?: return
        val dir = _state.value.path ?: return
        val chosen = selectedEntries()
        // One entry goes straight to a confirm with its kind. Several entries have their warnings
        // built on IO against the area before the multi confirm shows.
        when (chosen.size) {
            0 -> return
            1 -> {
                _deleteConfirm.value = DeleteConfirmState(chosen[0].name, chosen[0].kind)
                _selection.value = emptySet()
            }
            else -> io {
                val names = chosen.map { it.name }
                _multiDelete.value = MultiDeleteConfirm(names, MultiSelectOps.deleteWarnings(area, dir, names))
                _selection.value = emptySet()
            }
        }
    }

    internal fun confirmDelete() {
        val area = currentArea() ?: return
        val dir = _state.value.path ?: return
        // A single confirm takes precedence over a multi confirm; with neither present nothing
        // happens.
        val names = _deleteConfirm.value?.let { listOf(it.name) } ?: _multiDelete.value?.names ?: return
        // The dialogs close before the op starts, so a second confirm tap finds nothing and
        // returns.
        dismissDelete()
        _selection.value = emptySet()
        runOp {
            if (names.size == 1) ExplorerOps.executeDelete(area, ExplorerOps.composeChild(dir, names[0]))
            else MultiSelectOps.executeDelete(area, dir, names)
        }
    }

    internal fun dismissDelete() {
        _deleteConfirm.value = null
        _multiDelete.value = null
    }

    /** Puts the selection on the clipboard, to copy (or move, when [move]) with [paste]. */
    internal fun stage(move: Boolean) {
        val s = _state.value
        val id = s.areaId ?: return
        val dir = s.path ?: return
        val label = areaById[id]?.displayName ?: return
        // Replaces any earlier clipboard; each item records area, area label, full path, name,
        // kind and the move flag.
        _clipboard.value = selectedEntries().map {
            PendingTransfer(id, label, ExplorerOps.composeChild(dir, it.name), it.name, it.kind, move)
        }
        _selection.value = emptySet()
        // Example: three entries staged to move give "3 item(s) ready to move — open a folder and
        // Paste."
        notify("${_clipboard.value.size} item(s) ready to ${if (move) "move" else "copy"} — open a folder and Paste.", false)
    }

    internal fun clearClipboard() {
        _clipboard.value = emptyList()
    }

    internal fun paste() {
        val s = _state.value
        val id = s.areaId ?: return
        val dir = s.path ?: return
        val batch = _clipboard.value
        if (batch.isEmpty()) return
        // Starts with an empty tally and no overwrite; single picks the progress label and the
        // form a conflict is resumed in.
        runPaste(batch, id, dir, MultiSelectOps.MultiOutcome(), overwriteFirst = false, single = batch.size == 1)
    }

    private fun runPaste(
        batch: List<PendingTransfer>,
        targetId: AreaId,
        dir: AreaPath,
        done: MultiSelectOps.MultiOutcome,
        overwriteFirst: Boolean,
        single: Boolean,
    ) {
        // The target area must still be open, or the paste is dropped without notice.
        val to = areaById[targetId] ?: return
        // Bytes written accumulate here, and the progress spec reads them through counter::get.
        val counter = AtomicLong()
        // The first item's flag applies to the whole batch; stage gives every item the same flag.
        val move = batch.first().move
        io {
            // The total is computed before copying starts as the sum of each source's tree size; a
            // source whose area has closed counts as 0.
            val total = batch.sumOf { p -> areaById[p.areaId]?.let { ExplorerOps.treeSize(it, p.path) } ?: 0L }
            runOp(TransferSpec(counter::get, move, if (single) batch.first().name else "${batch.size} items", total)) {
                var tally = done
                batch.forEachIndexed { i, pending ->
                    val from = areaById[pending.areaId]
                        ?: return@runOp ExplorerOps.OpOutcome.fail("\"${pending.areaLabel}\" is no longer open.")
                    val target = ExplorerOps.composeChild(dir, pending.name)
                    // Only the first item may overwrite, because it is the one whose replacement
                    // was just confirmed.
                    val overwrite = overwriteFirst && i == 0
                    val existing = if (overwrite) null else to.stat(target)
                    // A clash counts unless source and target are the same path in the same area;
                    // pasting a copy onto its own location goes on to executeTransfer.
                    if (existing != null && !(from.id == to.id && target == pending.path)) {
                        // Items not yet handled, together with the tally so far, travel in the
                        // command, so confirmReplace can resume from the clashing item.
                        val rest = batch.drop(i + 1)
                        _confirmReplace.value = ReplaceRequest(
                            if (pending.move) "Move" else "Copy",
                            pending.name,
                            existing.kind,
                            if (single) OpsCommand.Paste(pending, targetId, dir)
                            else OpsCommand.PasteMulti(pending, target, dir, targetId, rest, tally),
                        )
                        // A null outcome ends this pass with nothing reported from here; the
                        // prompt takes over.
                        return@runOp null
                    }
                    val outcome = ExplorerOps.executeTransfer(from, pending.path, to, dir, pending.move, overwrite, counter)
                    if (single) {
                        // A single move clears the clipboard only on success, so a failed move can
                        // be pasted again.
                        if (outcome.success && move) _clipboard.value = emptyList()
                        return@runOp outcome
                    }
                    // Each item's outcome is added under its name, and the batch goes on after a
                    // failure.
                    tally = tally.plus(pending.name, outcome)
                }
                // In a multi paste, a move clears the clipboard whatever the individual outcomes
                // were.
                if (move) _clipboard.value = emptyList()
                tally.summary(if (move) "Moved" else "Copied")
            }
        }
    }

    /** Carries out the command the replace prompt asked about, replacing the existing entry. */
    internal fun confirmReplace() {
        val request = _confirmReplace.value ?: return
        // Cleared first, so a repeated confirm finds nothing to run.
        _confirmReplace.value = null
        when (val c = request.command) {
            is OpsCommand.Rename -> {
                val area = areaById[c.areaId] ?: return
                _renameDialog.value = null
                runOp { ExplorerOps.executeRename(area, c.path, c.newName, true) }
            }
            is OpsCommand.Paste -> runPaste(listOf(c.pending), c.targetAreaId, c.target, MultiSelectOps.MultiOutcome(), true, true)
            is OpsCommand.PasteMulti -> runPaste(listOf(c.current) + c.rest, c.targetAreaId, c.targetDir, c.done, true, false)
            is OpsCommand.CompressZip -> startCompress(c.areaId, c.targetDir, c.sources.map { it.name }, c.target)
            is OpsCommand.ImportFile -> {
                val area = areaById[c.targetAreaId] ?: return
                runOp {
                    // After this item, importPass continues with the rest. The item counts as
                    // imported only if the failure list did not grow; for example, failed ["a"]
                    // plus a good copy stays at size 1, so imported goes up by one.
                    val failed = try {
                        copyIn(c.uriString, area, c.target)
                        c.failed
                    } catch (e: IOException) {
                        c.failed + c.name
                    } catch (e: SecurityException) {
                        c.failed + c.name
                    }
                    importPass(c.rest, c.targetAreaId, c.imported + if (failed.size == c.failed.size) 1 else 0, failed)
                }
            }
        }
    }

    internal fun dismissReplace() {
        _confirmReplace.value = null
    }

    // Import

    internal fun importPicked(uris: List<Uri>) {
        if (uris.isEmpty()) return
        ImportPickedAction(this, uris.map { it.toString() }).run()
    }

    private fun displayName(uri: Uri): String {
        val resolver = getApplication<Application>().contentResolver
        val fromProvider = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
            }
        }.getOrNull()
        // Uses the provider's display name, else the last path segment after '/', else "imported".
        // Slashes become underscores so the name stays one path component; "a/b.txt" gives
        // "a_b.txt".
        return (fromProvider ?: uri.lastPathSegment?.substringAfterLast('/') ?: "imported").replace('/', '_')
    }

    private fun copyIn(uriString: String, area: StorageArea, target: AreaPath) {
        // A null stream becomes an IOException, so callers count it as a failed file.
        val input = getApplication<Application>().contentResolver.openInputStream(Uri.parse(uriString))
            ?: throw IOException("Could not read the picked file.")
        input.use { ExplorerOps.writeStream(area, target, it) }
    }

    /**
     * Copies the picked [uris] into the folder shown in area [areaId]; a name already there stops
     * the pass with the replace prompt (null outcome) and the rest waits in its command.
     */
    internal fun importPass(uris: List<String>, areaId: AreaId, imported: Int, failed: List<String>): ExplorerOps.OpOutcome? {
        val area = areaById[areaId] ?: return ExplorerOps.OpOutcome.fail("The folder is no longer open.")
        // The target is the folder shown now, not when the picker opened.
        val dir = _state.value.path ?: return ExplorerOps.OpOutcome.fail("Open a folder first.")
        var count = imported
        val failures = failed.toMutableList()
        uris.forEachIndexed { i, uriString ->
            val name = displayName(Uri.parse(uriString))
            val target = ExplorerOps.composeChild(dir, name)
            val existing = area.stat(target)
            // The first clash stops the pass; the command keeps this URI, the URIs after it, the
            // count and a copy of the failures.
            if (existing != null) {
                _confirmReplace.value = ReplaceRequest(
                    "Import",
                    name,
                    existing.kind,
                    OpsCommand.ImportFile(uriString, areaId, target, name, uris.drop(i + 1), count, failures.toList()),
                )
                return null
            }
            try {
                copyIn(uriString, area, target)
                count++
            } catch (e: IOException) {
                failures += name
            } catch (e: SecurityException) {
                failures += name
            }
        }
        // Example: two copied files and no failures give "Imported 2 files."; one failure lists
        // its name in a failing outcome.
        return if (failures.isEmpty()) ExplorerOps.OpOutcome.ok("Imported $count file${if (count == 1) "" else "s"}.")
        else ExplorerOps.OpOutcome.fail("Imported $count; could not import ${failures.joinToString(", ")}.")
    }

    // Zip

    internal fun requestCompress() {
        val dir = _state.value.path ?: return
        val names = selectedEntries().map { it.name }
        if (names.isEmpty()) return
        // The suggested name is "<entry>.zip" for one entry and "archive.zip" for several.
        _compressDialog.value = CompressDialogState(dir, names, if (names.size == 1) "${names[0]}.zip" else "archive.zip")
        _selection.value = emptySet()
    }

    internal fun submitCompress(rawName: String) {
        val dialog = _compressDialog.value ?: return
        val id = _state.value.areaId ?: return
        val area = areaById[id] ?: return
        // Adds ".zip" unless the name already ends with it in any case: "Notes" gives "Notes.zip",
        // while "a.ZIP" stays as typed.
        val name = rawName.trim().let { if (it.endsWith(".zip", ignoreCase = true)) it else "$it.zip" }
        // The name check runs on the trimmed text before the suffix is added. A problem keeps the
        // dialog open with its error.
        PathSafety.nameProblem(rawName.trim())?.let {
            _compressDialog.value = dialog.copy(error = it)
            return
        }
        val target = ExplorerOps.composeChild(dialog.targetDir, name)
        // The dialog closes before the IO stat, so a clash shows as the replace prompt instead.
        _compressDialog.value = null
        _selection.value = emptySet()
        io {
            val existing = area.stat(target)
            if (existing != null) {
                // The command holds full source paths; confirmReplace maps them back to names.
                val sources = dialog.names.map { ExplorerOps.composeChild(dialog.targetDir, it) }
                _confirmReplace.value = ReplaceRequest("Compress", name, existing.kind, OpsCommand.CompressZip(id, dialog.targetDir, sources, target))
            } else {
                startCompress(id, dialog.targetDir, dialog.names, target)
            }
        }
    }

    internal fun dismissCompress() {
        _compressDialog.value = null
    }

    private fun startCompress(id: AreaId, dir: AreaPath, names: List<String>, target: AreaPath) {
        val area = areaById[id] ?: return
        val forward = ZipProgressForwarder(this)
        runZip(ZipProgress.ZipKind.COMPRESS) { cancelled -> ZipArchiveOps.compress(area, dir, names, target, forward, cancelled) }
    }

    internal fun requestExtract() {
        val path = selectedPath() ?: return
        val dir = _state.value.path ?: return
        // Suggests a sibling folder named after the zip without ".zip" or ".ZIP": for example,
        // "/root/a.zip" gives "/root/a".
        _extractDialog.value = ExtractDialog(path, ExplorerOps.composeChild(dir, path.name.removeSuffix(".zip").removeSuffix(".ZIP")).value)
        _selection.value = emptySet()
    }

    internal fun submitExtract(rawTarget: String) {
        val dialog = _extractDialog.value ?: return
        val area = currentArea() ?: return
        // A null result means the path was rejected; the dialog keeps the raw text and shows an
        // error.
        val target = PathSafety.validatePath(rawTarget.trim())
        if (target == null) {
            _extractDialog.value = dialog.copy(target = rawTarget, error = "Enter a full path like /root/folder, without \"..\".")
            return
        }
        _extractDialog.value = null
        _selection.value = emptySet()
        val forward = ExtractProgressForwarder(this)
        runZip(ZipProgress.ZipKind.EXTRACT) { cancelled -> ZipArchiveOps.extract(area, dialog.zip, target, forward, cancelled) }
    }

    internal fun dismissExtract() {
        _extractDialog.value = null
    }

    private fun runZip(kind: ZipProgress.ZipKind, work: (() -> Boolean) -> ZipArchiveOps.ZipResult) {
        // Each run takes a new generation, and ZipResultJob is given that value.
        val gen = ++zipGen
        // The opening progress has no entry name and zero counts until onZipProgress reports.
        _zipProgress.value = ZipProgress(kind, null, 0, 0L, null)
        io {
            // The listing shows as loading while the zip work runs, and it is refreshed afterwards
            // for every result, cancel included.
            _state.value = core.stageLoading()
            val result = ZipResultJob(work, this, gen)()
            // Progress is cleared before the notice, so the bar never outlives the result.
            _zipProgress.value = null
            when (result) {
                is ZipArchiveOps.ZipResult.Ok -> notify(result.message, false)
                is ZipArchiveOps.ZipResult.Failed -> notify(result.reason, true)
                ZipArchiveOps.ZipResult.Cancelled -> notify("Cancelled.", false)
            }
            _state.value = core.refresh()
        }
    }

    internal fun onZipProgress(progress: ZipArchiveOps.Progress) {
        // The compress flag alone picks the kind; the other fields are copied across.
        _zipProgress.value = ZipProgress(
            if (progress.compress) ZipProgress.ZipKind.COMPRESS else ZipProgress.ZipKind.EXTRACT,
            progress.currentName,
            progress.entriesDone,
            progress.bytesDone,
            progress.totalBytes,
        )
    }

    internal fun cancelZip() {
        // No coroutine is cancelled here; the change to zipGen is the whole signal this class
        // sends.
        zipGen++
    }

    // Share, open with

    private fun uriFor(file: java.io.File): String =
        FileProvider.getUriForFile(getApplication(), FileShareOps.AUTHORITY, file).toString()

    internal fun share() {
        val area = currentArea() ?: return
        val path = selectedPath() ?: return
        io {
            // Staging runs on IO, and a ready file is offered through a FileProvider content URI.
            when (val staging = StageShareAction(area, path, this)()) {
                is FileShareOps.Staging.Ready -> _shareReady.value = ShareReady(staging.name, uriFor(staging.file), staging.mimeType)
                is FileShareOps.Staging.Failed -> notify(staging.reason, true)
            }
        }
    }

    internal fun openWith() {
        val area = currentArea() ?: return
        val path = selectedPath() ?: return
        io {
            when (val staging = StageForShareJob(area, path, this)()) {
                is FileShareOps.Staging.Ready -> {
                    val app = getApplication<Application>()
                    // A remembered app is used only if it still handles the file's MIME type;
                    // otherwise targetPackage is null.
                    val chosen = OpenWithDefaults.packageFor(app, staging.name)
                        ?.takeIf { OpenWithDefaults.handles(app, it, staging.mimeType) }
                    // The install flag is set for the APK MIME type.
                    _openWith.value = OpenWithReady(
                        staging.name,
                        uriFor(staging.file),
                        staging.mimeType,
                        install = staging.mimeType == "application/vnd.android.package-archive",
                        targetPackage = chosen,
                    )
                }
                is FileShareOps.Staging.Failed -> notify(staging.reason, true)
            }
        }
    }

    /** The intent for a ready share; the receiving app gets read access to its content URI. */
    internal fun shareIntent(ready: ShareReady): Intent = Intent.createChooser(
        Intent(Intent.ACTION_SEND)
            .setType(ready.mimeType)
            .putExtra(Intent.EXTRA_STREAM, Uri.parse(ready.uriString))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        "Share ${ready.name}",
    )

    /**
     * setPackage is applied only for a chosen app; otherwise Android resolves the viewer itself.
     */
    internal fun openWithIntent(ready: OpenWithReady): Intent =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(ready.uriString), ready.mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .apply { ready.targetPackage?.let { setPackage(it) } }

    /**
     * Both hand-offs are cleared together, whichever one was shown.
     */
    internal fun handedOff() {
        _shareReady.value = null
        _openWith.value = null
    }

    internal fun handOffFailed(reason: String) {
        handedOff()
        notify(reason, true)
    }

    // Open terminal here

    /** Where "Open terminal here" opens: the selected folder, or the folder shown. */
    internal fun terminalHere(): TerminalLaunchResolution {
        val s = _state.value
        val id = s.areaId ?: return TerminalLaunchResolution.NotSupported("Open a folder first.")
        // Some area kinds refuse, and their reason is returned as given.
        openTerminalHereProblem(id.kind)?.let { return TerminalLaunchResolution.NotSupported(it) }
        val browsed = s.path ?: return TerminalLaunchResolution.NotSupported("Open a folder first.")
        val selected = _selection.value.singleOrNull()
        // A single selection must be a folder in the listing, else the call is refused. With no
        // single selection (none or several), the folder shown is used.
        val dir = if (selected != null) {
            terminalLaunchDirectory(browsed, s.entries, selected)
                ?: return TerminalLaunchResolution.NotSupported("\"$selected\" is not a folder.")
        } else {
            browsed
        }
        return TerminalLaunchResolution.Ready(TerminalLaunch(id, id.kind, dir))
    }

    internal fun reportProblem(reason: String) = notify(reason, true)

    // Editor

    internal fun openEditor() {
        val area = currentArea() ?: return
        val path = selectedPath() ?: return
        _selection.value = emptySet()
        // The editor shares viewModelScope, so its work stops when this view model is cleared.
        _editor.value = EditorViewModel(area, path, viewModelScope)
    }

    internal fun closeEditor() {
        _editor.value = null
        // Refreshes so that saved edits show in the listing.
        refresh()
    }

    // Bookmarks

    internal fun toggleBookmark() {
        val s = _state.value
        val id = s.areaId ?: return
        val path = s.path ?: return
        // A bookmark is identified by area kind, area key and path together.
        val here = RecentFolder(id.kind, id.key, path)
        val now = bookmarks.value
        val next = if (here in now) now - here else now + here
        // Only the stored record is written; bookmarks changes once the repository emits it.
        viewModelScope.launch { settingsRepository.setFolderBookmarks(BookmarkStore.serialize(next)) }
    }

    internal fun removeBookmark(path: String) {
        // Removes every bookmark with that path, whatever its area.
        val next = bookmarks.value.filterNot { it.path.value == path }
        viewModelScope.launch { settingsRepository.setFolderBookmarks(BookmarkStore.serialize(next)) }
    }

    // Android folders

    /** Adds the folder the document-tree picker returned, keeping its grant across restarts. */
    internal fun addSafFolder(uri: Uri) {
        val app = getApplication<Application>()
        try {
            // Asks for persistable read and write access to the granted tree.
            app.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        } catch (e: SecurityException) {
            // The picker's grant still serves this run; the folder shows as revoked later if not.
        }
        // The folder is registered whether or not persisting the grant succeeded.
        io { registerSafFolder(uri.toString(), app) }
    }

    internal fun removeSafFolder(info: SafFolderInfo) {
        val app = getApplication<Application>()
        // runCatching lets removal go ahead even if there is no grant to release.
        runCatching {
            app.contentResolver.releasePersistableUriPermission(
                Uri.parse(info.uri),
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
        RemoveSafFolderAction(this, AndroidDocumentArea.areaIdFor(info.uri), info.uri)()
    }

    internal fun markSafRevoked(uri: String) {
        // Only the matching folder's state changes; it stays in the list.
        _safFolders.value = _safFolders.value.map { if (it.uri == uri) it.copy(state = SafFolderState.REVOKED) else it }
    }
}
