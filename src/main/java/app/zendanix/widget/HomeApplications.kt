package app.zendanix.widget

import app.zendanix.widget.notes.NotesApp
import app.zendanix.widget.ssh.SshApp
import app.zendanix.widget.storage.StorageApp
import app.zendanix.widget.todo.TodoApp

/**
 * The registry of built-in Home applications, and the lookup that resolves a dock id against the
 * built-ins first, then the installed (external and plugin) apps.
 */
object HomeApplications {
    /** The built-in Home apps, in the order the settings list them. */
    val builtIns: List<HomeApplication> = listOf(TodoApp, NotesApp, ServersApp, SshApp, StorageApp)

    /** The built-in app with this id, or null. */
    fun byId(id: String): HomeApplication? = builtIns.firstOrNull { it.spec.id == id }

    /** A built-in id wins over an installed app that claims the same id. */
    fun resolve(id: String, external: List<HomeApplication>): Resolved {
        val application = byId(id) ?: external.firstOrNull { it.spec.id == id }
        return if (application != null) Resolved.Found(application) else Resolved.Missing(id)
    }

    sealed interface Resolved {
        data class Found(val application: HomeApplication) : Resolved
        data class Missing(val id: String) : Resolved
    }
}
