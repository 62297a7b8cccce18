/*
 * Keeps Home's launcher state as eagerly started state flows over the settings store and the
 * companion repository, and writes changes back through the same store. The visible tiles and
 * companions are recomputed whenever the custom tools, the companion definitions or the hidden ids
 * change. Each write reads the current stored value with first() and stores a new one. Icon import
 * copies a picked image into app storage under a name made from the tile id.
 */
package app.zendanix.launchers

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.zendanix.apps.CommandAppCatalog
import app.zendanix.companion.CompanionDef
import app.zendanix.companion.CompanionRepository
import app.zendanix.settings.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID

/**
 * Home's launchers: the custom tools and the ids hidden from Home, kept in the app's settings
 * store, and from them the visible tool tiles and companions.
 */
class LauncherViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SettingsRepository(application)
    private val companions = CompanionRepository(application)
    /**
     * Serializes the read-modify-write of the hidden-id set in hideFromHome and restoreToHome, so
     * two quick calls each start from the other's result instead of both from the same stored set.
     */
    private val hiddenLock = Mutex()

    /**
     * Eager sharing starts collection at construction; until the store's first read arrives,
     * readers see the empty initial value.
     */
    val customTools: StateFlow<List<CustomTool>> =
        settings.customTools.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val hiddenIds: StateFlow<Set<String>> =
        settings.hiddenLauncherIds.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** Built-ins, then custom tools, minus the hidden ones. */
    val visibleTools: StateFlow<List<ToolLauncher>> =
        combine(settings.customTools, settings.hiddenLauncherIds) { tools, hidden ->
            visibleTools(CommandAppCatalog.registry, tools, hidden)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * combine emits only after both sources have emitted once, so the list stays empty until then,
     * and it is recomputed on every later emission of either.
     */
    val visibleCompanions: StateFlow<List<CompanionDef>> =
        combine(companions.definitions, settings.hiddenLauncherIds) { defs, hidden ->
            visibleCompanions(defs, hidden)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun hideFromHome(id: String) {
        // Adding an id that is already hidden leaves the set unchanged.
        viewModelScope.launch { hiddenLock.withLock { settings.setHiddenLauncherIds(settings.hiddenLauncherIds.first() + id) } }
    }

    fun restoreToHome(id: String) {
        // Removing an id that is not hidden leaves the set unchanged.
        viewModelScope.launch { hiddenLock.withLock { settings.setHiddenLauncherIds(settings.hiddenLauncherIds.first() - id) } }
    }

    /** Adds a tool when [name] and [command] pass [CustomToolValidation]; null when they do not. */
    suspend fun addCustomTool(name: String, command: String): CustomTool? {
        val validName = CustomToolValidation.validateName(name) ?: return null
        val validCommand = CustomToolValidation.validateCommand(command) ?: return null
        // A fresh random UUID gives each added tool its own id, even when its name and command
        // repeat an existing tool.
        val tool = CustomTool("custom-${UUID.randomUUID()}", validName, validCommand)
        // The new tool goes at the end, so the existing order is kept.
        settings.setCustomTools(settings.customTools.first() + tool)
        return tool
    }

    /** Changes tool [id]; false when it is unknown or the new values do not validate. */
    suspend fun updateCustomTool(id: String, name: String, command: String): Boolean {
        val validName = CustomToolValidation.validateName(name) ?: return false
        val validCommand = CustomToolValidation.validateCommand(command) ?: return false
        val tools = settings.customTools.first()
        // Both values are validated before the lookup, so invalid input returns false even for an
        // unknown id. The map replaces the tool in place and keeps the list order.
        if (tools.none { it.id == id }) return false
        settings.setCustomTools(tools.map { if (it.id == id) CustomTool(id, validName, validCommand) else it })
        return true
    }

    /** Copies the image at [uri] as tile [id]'s icon (its light-theme variant when [light]). */
    suspend fun importIcon(id: String, uri: Uri, light: Boolean) = withContext(Dispatchers.IO) {
        val app = getApplication<Application>()
        // Example: id "custom-abc" with light true gives launcher-icons/custom-abc-light.png under
        // filesDir.
        val target = File(app.filesDir, "launcher-icons/$id${if (light) "-light" else ""}.png")
        target.parentFile?.mkdirs()
        // The copy goes to a ".tmp" sibling and is renamed onto the target only after the whole
        // stream has been copied.
        val tmp = File(target.parentFile, "${target.name}.tmp")
        // Any failure (no stream, read or write error, failed rename) is caught here and the temp
        // file deleted. The function still returns Unit either way.
        runCatching {
            val stream = app.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
            stream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            if (!tmp.renameTo(target)) throw IOException("Cannot replace ${target.name}")
        }.onFailure { tmp.delete() }
        // Gives the withContext block a Unit result instead of the Result from runCatching.
        Unit
    }
}
