package app.zendanix.files

import java.io.IOException

/**
 * The explorer's model without threads: the open areas, the area and folder shown, its listing
 * and breadcrumbs. Each call does its storage work at once (off the main thread) and returns the
 * new [State] for the caller to publish.
 */
class ExplorerCore {
    /** An area the explorer can show, the folder it opens at, and its name in the area row and breadcrumbs. */
    data class AreaHandle(val area: StorageArea, val initialPath: AreaPath, val entryDisplayName: String)

    /** One area in the area row. */
    data class AreaTab(val id: AreaId, val name: String, val pinned: Boolean)

    data class State(
        val areaId: AreaId? = null,
        val path: AreaPath? = null,
        val entries: List<FsEntry> = emptyList(),
        val breadcrumbs: List<Breadcrumb> = emptyList(),
        val loading: Boolean = false,
        val error: String? = null,
        val highlight: String? = null,
        val areas: List<AreaTab> = emptyList(),
    )

    private class Open(val handle: AreaHandle, val pinned: Boolean, var path: AreaPath)

    private val open = LinkedHashMap<AreaId, Open>()
    private var state = State()

    @Synchronized
    fun initial(): State = state

    @Synchronized
    fun addArea(handle: AreaHandle, pinned: Boolean = false): State {
        open[handle.area.id] = Open(handle, pinned, handle.initialPath)
        state = state.copy(areas = tabs())
        return state
    }

    @Synchronized
    fun removeArea(id: AreaId): State {
        open.remove(id) ?: return state
        state = if (state.areaId == id) {
            val next = open.keys.firstOrNull()
            if (next != null) load(next, open.getValue(next).path, null) else State(areas = tabs())
        } else {
            state.copy(areas = tabs())
        }
        return state
    }

    @Synchronized
    fun switchArea(id: AreaId): State {
        val target = open[id] ?: return state
        state = load(id, target.path, null)
        return state
    }

    /** Opens [path] in area [id]; [highlight] marks an entry of the listing (e.g. a search hit). */
    @Synchronized
    fun openPath(id: AreaId, path: AreaPath, highlight: String? = null): State {
        if (id !in open) return state
        state = load(id, path, highlight)
        return state
    }

    @Synchronized
    fun openChild(name: String): State {
        val id = state.areaId ?: return state
        val path = state.path ?: return state
        state = load(id, ExplorerOps.composeChild(path, name), null)
        return state
    }

    /** Opens the parent folder, highlighting the folder just left; nothing at the area's root. */
    @Synchronized
    fun navigateUp(): State {
        val id = state.areaId ?: return state
        val path = state.path ?: return state
        val parent = path.parent ?: return state
        state = load(id, parent, path.name)
        return state
    }

    @Synchronized
    fun stageLoading(): State {
        state = state.copy(loading = true)
        return state
    }

    @Synchronized
    fun refresh(): State {
        val id = state.areaId
        val path = state.path
        state = if (id != null && path != null && id in open) load(id, path, state.highlight) else state.copy(loading = false, areas = tabs())
        return state
    }

    fun area(id: AreaId): StorageArea? = synchronized(this) { open[id]?.handle?.area }

    private fun load(id: AreaId, path: AreaPath, highlight: String?): State {
        val target = open.getValue(id)
        target.path = path
        val crumbs = crumbs(target.handle.entryDisplayName, path)
        return try {
            val entries = target.handle.area.list(path)
                .sortedWith(compareBy<FsEntry> { it.kind != EntryKind.DIRECTORY }.thenBy { it.name.lowercase() })
            State(id, path, entries, crumbs, loading = false, error = null, highlight = highlight, areas = tabs())
        } catch (e: IOException) {
            State(id, path, emptyList(), crumbs, loading = false, error = e.message ?: "This folder can't be read.", areas = tabs())
        } catch (e: SecurityException) {
            State(id, path, emptyList(), crumbs, loading = false, error = e.message ?: "Access to this folder was refused.", areas = tabs())
        }
    }

    private fun crumbs(rootName: String, path: AreaPath): List<Breadcrumb> {
        val parts = path.value.split('/').filter { it.isNotEmpty() }
        val out = mutableListOf(Breadcrumb(rootName, AreaPath("/"), parts.isEmpty()))
        parts.forEachIndexed { i, part ->
            out += Breadcrumb(part, AreaPath("/" + parts.take(i + 1).joinToString("/")), i == parts.lastIndex)
        }
        return out
    }

    private fun tabs(): List<AreaTab> = open.map { (id, o) -> AreaTab(id, o.handle.entryDisplayName, o.pinned) }
}
