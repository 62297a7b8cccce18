package app.zendanix.widget

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.zendanix.widget.external.ExternalWidgetApplication
import app.zendanix.widget.external.PluginInstall
import app.zendanix.widget.external.PluginRef
import app.zendanix.widget.external.PluginRevocationStore
import app.zendanix.widget.external.PluginWidgetHost
import app.zendanix.widget.external.WidgetCatalogDownloader
import app.zendanix.widget.external.WidgetCatalogDownloader.CatalogResult
import app.zendanix.widget.external.WidgetCatalogDownloader.ManifestResult
import app.zendanix.widget.external.WidgetCatalogDownloader.PluginDownload
import app.zendanix.widget.external.WidgetCatalogEntry
import app.zendanix.widget.external.WidgetInstallStore
import app.zendanix.widget.external.WidgetManifest
import app.zendanix.widget.external.WidgetSignatureVerifier
import app.zendanix.widget.external.appSupports
import app.zendanix.widget.external.catalogRepoName
import app.zendanix.widget.external.currentAppVersion
import app.zendanix.widget.external.isNotNewerThan
import app.zendanix.widget.external.revocationProblem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * ViewModel for the Home app dock: owns the ordered list of Home app ids, the
 * installed custom apps and plugins, and the widget catalog install flow.
 */
class HomeApplicationViewModel(application: Application) : AndroidViewModel(application) {

    internal val repository = HomeApplicationRepository(application)

    /** The plugin revocation store — built lazily. */
    internal val revocationStore by lazy { PluginRevocationStore(application) }

    /** Plugin hosting: resolves plugin JARs into [HomeApplication]s. */
    internal val pluginHost by lazy { PluginWidgetHost(application) }

    init {
        // Keep the plugin host in step with the revocation list.
        viewModelScope.launch {
            revocationStore.revoked.collect(RevocationCollector(this@HomeApplicationViewModel))
        }
    }

    /** The installed-widget store — built lazily (touches DataStore). */
    internal val installStore by lazy { WidgetInstallStore(application) }

    /** The catalog downloader: its catalog address and publisher keys (the built-in ones by default). */
    internal var downloader = WidgetCatalogDownloader()

    /** The plugin-consent DataStore. */
    private val consentStore by lazy { application.pluginConsentStore }

    /** The ordered list of Home app ids (the repository's default is Todo); empty until it is read. */
    val homeAppIds: StateFlow<List<String>> = repository.homeAppIds
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Per-app state store. */
    val stateStore = HomeAppStateStore()

    /** True once the stored selection has been read; until then a carousel page is not a choice. */
    private var selectionRead = false

    /** The selected app's id; `null` until one is stored. */
    val selectedAppId: StateFlow<String?> = repository.selectedAppId
        .onEach { selectionRead = true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The custom apps the user has installed, as resolved [HomeApplication]s. */
    private var lastExternalApps: List<HomeApplication> = emptyList()
    val externalApps: StateFlow<List<HomeApplication>> =
        installStore.installed
            .map { installed -> installed.map(::ExternalWidgetApplication) }
            .onEach { fresh -> lastExternalApps = fresh }
            .flowOn(Dispatchers.IO)
            .stateIn(viewModelScope, SharingStarted.Eagerly, lastExternalApps)

    /** The installed plugins. */
    val installedPlugins: StateFlow<List<PluginInstall>> =
        installStore.installedPlugins
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private var lastPluginApps: List<HomeApplication> = emptyList()
    val pluginApps: StateFlow<List<HomeApplication>> =
        installStore.installedPlugins
            .let { PluginInstallToHomeFlow(it, this) }
            .onEach { fresh -> lastPluginApps = fresh }
            .flowOn(Dispatchers.IO)
            .stateIn(viewModelScope, SharingStarted.Eagerly, lastPluginApps)

    /** Load-failure reason per installed plugin id. */
    val pluginFailureReasons: StateFlow<Map<String, String>> =
        FailureReasonFlow(installStore.installedPlugins, this).flowOn(Dispatchers.IO).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** The installed widget manifests. */
    val installedManifests: Flow<List<WidgetManifest>> = installStore.installed

    /** Add an app to the dock. */
    fun add(id: String) {
        viewModelScope.launch(block = AddHomeApplication(id, this))
    }

    /** Remove an app from the dock. */
    fun remove(id: String) {
        viewModelScope.launch {
            val current = homeAppIds.value
            val updated = current - id
            repository.setHomeAppIds(updated)
        }
    }

    /** Move an app one slot earlier in the strip. */
    fun moveUp(id: String) { move(id, delta = -1) }

    /** Move an app one slot later in the strip. */
    fun moveDown(id: String) { move(id, delta = +1) }

    private fun move(id: String, delta: Int) {
        viewModelScope.launch {
            val current = homeAppIds.value.toMutableList()
            val index = current.indexOf(id)
            if (index < 0) return@launch
            val target = index + delta
            if (target < 0 || target >= current.size) return@launch
            current.removeAt(index)
            current.add(target, id)
            repository.setHomeAppIds(current)
        }
    }

    /** Restore the default set. */
    fun restoreDefault() { viewModelScope.launch { repository.restoreDefault() } }

    // --- The Widget Store -----------------------------------------

    /** UI state for the Updates screen's Discover section. */
    data class CatalogUi(
        val fetching: Boolean = false,
        val entries: List<WidgetCatalogEntry> = emptyList(),
        val error: String? = null,
        /** Id of the entry whose install is in flight, or `null` (rows disable). */
        val installingId: String? = null,
        /** One-line result of the last install attempt. */
        val lastResult: String? = null,
        /** The catalog's `formatVersion`, `null` when absent. */
        val formatVersion: Int? = null,
        /** The catalog's sequence number. */
        val sequence: Long? = null,
        /**
         * The catalog's entries keyed by `id`, kept as RAW JSON objects so
         * [WidgetSignatureVerifier] can check them. A v2 catalog whose raw entry
         * is missing for a selected row is REFUSED at install time, never installed unsigned.
         */
        val rawEntries: Map<String, JsonObject> = emptyMap(),
    )

    private val _catalog = MutableStateFlow(CatalogUi())
    val catalog: StateFlow<CatalogUi> = _catalog

    /**
     * Plugin install consent: a plugin whose id+version this device has not
     * accepted yet parks its pending [WidgetCatalogEntry] here; the Updates
     * screen renders a dialog ([PluginConsentPrompt]) and [acceptPluginConsent] /
     * [declinePluginConsent] resolve it.
     */
    private val _pluginConsent = MutableStateFlow<PluginConsentPrompt?>(null)
    val pluginConsent: StateFlow<PluginConsentPrompt?> = _pluginConsent

    /** The pending plugin install awaiting explicit consent. */
    data class PluginConsentPrompt(val entry: WidgetCatalogEntry) {
        /** Body copy for the consent dialog — names the publisher repo. */
        val dialogMessage: String
            get() {
                val publisher = catalogRepoName("https://raw.githubusercontent.com/widget-publisher/ps-widget-repo/main/catalog.json") ?: "ps-widget-repo"
                return "This plugin runs code from $publisher with full ZendaNix access. " +
                    "Install ${entry.name} ${entry.version}?"
            }
    }

    /**
     * Fetch the published catalog. No-op while a fetch is in flight; a failure
     * lands in [CatalogUi.error].
     */
    fun fetchCatalog() {
        if (_catalog.value.fetching) return
        viewModelScope.launch {
            _catalog.value = _catalog.value.copy(fetching = true, error = null)
            // Refresh the revocation list alongside the catalog fetch.
            launch { revocationStore.refresh() }
            when (val result = downloader.fetch()) {
                is CatalogResult.Done -> _catalog.value = _catalog.value.copy(
                    fetching = false,
                    entries = result.catalog.widgets,
                    // null on a v1 catalog; signatures are checked at install time.
                    formatVersion = result.catalog.formatVersion,
                    sequence = result.catalog.sequence,
                    rawEntries = (result.raw?.get("widgets") as? JsonArray)
                        ?.mapNotNull { it as? JsonObject }
                        ?.mapNotNull { widget ->
                            (widget["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { it to widget }
                        }
                        ?.toMap()
                        .orEmpty(),
                )
                is CatalogResult.Failed -> _catalog.value =
                    _catalog.value.copy(fetching = false, error = result.reason)
            }
        }
    }

    /**
     * Download and install one catalog widget. A failure lands in `lastResult`
     * as the downloader's one-line reason and nothing is installed.
     */
    fun install(entry: WidgetCatalogEntry) {
        if (_catalog.value.installingId != null) return
        viewModelScope.launch {
            _catalog.value = _catalog.value.copy(installingId = entry.id, lastResult = null)
            // Plugin entries go through the plugin path; everything else uses the manifest fetch.
            entry.plugin?.let { ref ->
                installPlugin(entry, ref)
                return@launch
            }
            when (val result = downloader.fetchManifest(
                    entry.file, entry.id, currentAppVersion(getApplication()),
                )) {
                is ManifestResult.Failed ->
                    _catalog.value = _catalog.value.copy(installingId = null, lastResult = result.reason)
                is ManifestResult.Done -> {
                    installStore.install(result.manifest)
                    _catalog.value = _catalog.value.copy(
                        installingId = null,
                        lastResult = "${result.manifest.name} ${result.manifest.version} installed",
                    )
                }
            }
        }
    }

    /**
     * The plugin install path: app-version and downgrade gates, catalog
     * signature check, revocation check, one-time explicit consent, then
     * download + register. Every refusal lands in `lastResult` as the named
     * reason and nothing is installed.
     */
    private suspend fun installPlugin(entry: WidgetCatalogEntry, ref: PluginRef) {
        fun fail(reason: String) {
            _catalog.value = _catalog.value.copy(installingId = null, lastResult = reason)
        }
        val app = currentAppVersion(getApplication())
        if (!appSupports(app, entry.minAppVersion)) {
            fail("${entry.name} requires ZendaNix ${entry.minAppVersion} (this build is $app)")
            return
        }
        val installed = installStore.installedPlugins.first().firstOrNull { it.id == entry.id }
        if (installed != null && isNotNewerThan(installed.version, entry.version)) {
            fail("${entry.name} ${entry.version} refused: ${installed.version} is already installed " +
                "(only strictly newer versions install)")
            return
        }
        // The signature check runs before the revocation check and the consent prompt.
        if (!verifyEntrySignatureIfRequired(entry)) return
        val revocations = revocationStore.revoked.first()
        revocationProblem(revocations, entry.id, entry.publisher?.kid)?.let {
            fail(it)
            return
        }
        if (!isPluginConsentAccepted(entry.id, entry.version)) {
            _pluginConsent.value = PluginConsentPrompt(entry)
            fail("${entry.name} ${entry.version} needs your consent before install")
            return
        }
        downloadAndRegisterPlugin(entry, ref)
    }

    /**
     * For a catalog of format version 2 or later, verifies this entry's
     * signature against its raw JSON; older or unknown formats pass. A refusal
     * is reported in `lastResult`. Returns whether the install may proceed.
     */
    private suspend fun verifyEntrySignatureIfRequired(entry: WidgetCatalogEntry): Boolean {
        val formatVersion = _catalog.value.formatVersion ?: return true
        if (formatVersion < 2) return true
        val raw = _catalog.value.rawEntries[entry.id]
        if (raw == null) {
            // A v2 catalog without the raw entry is refused, never installed unsigned.
            _catalog.value = _catalog.value.copy(
                installingId = null,
                lastResult = "${entry.name}: catalog is v2 but the raw entry is unavailable — refusing to install unsigned",
            )
            return false
        }
        return when (val result = WidgetSignatureVerifier.verifyEntry(raw, downloader.publisherKeys)) {
            is WidgetSignatureVerifier.Result.Verified -> true
            is WidgetSignatureVerifier.Result.Rejected -> {
                _catalog.value = _catalog.value.copy(
                    installingId = null,
                    lastResult = "${entry.name}: signature rejected — ${result.reason}",
                )
                false
            }
        }
    }

    /** Download one plugin JAR and register it. */
    private suspend fun downloadAndRegisterPlugin(entry: WidgetCatalogEntry, ref: PluginRef) {
        val pluginsDir = File(getApplication<Application>().filesDir, "plugins")
        val dest = File(pluginsDir, "${entry.id}-${ref.sha256.take(12)}.jar")
        when (val download = downloader.downloadPlugin(entry, dest)) {
            is PluginDownload.Failed ->
                _catalog.value = _catalog.value.copy(installingId = null, lastResult = download.reason)
            is PluginDownload.Done -> {
                // Clear any whole-module install of the same id so only the plugin record remains.
                installStore.remove(entry.id)
                installStore.installPlugin(PluginInstall(
                    entry.id, entry.name, entry.version,
                    entry.summary, entry.author,
                    ref.className, dest.name, ref.sha256,
                ))
                _catalog.value = _catalog.value.copy(
                    installingId = null,
                    lastResult = "${entry.name} ${entry.version} installed",
                )
            }
        }
    }

    /**
     * The explicit consent tap: record the entry's id + version in the consent
     * DataStore, then resume the plugin install.
     */
    fun acceptPluginConsent() {
        val prompt = _pluginConsent.value ?: return
        _pluginConsent.value = null
        viewModelScope.launch {
            consentStore.edit { prefs ->
                prefs[consentedKey] = prefs[consentedKey].orEmpty() + consentKey(prompt.entry.id, prompt.entry.version)
            }
            val ref = prompt.entry.plugin ?: return@launch
            _catalog.value = _catalog.value.copy(installingId = prompt.entry.id, lastResult = null)
            installPlugin(prompt.entry, ref)
        }
    }

    /** Dismissing the consent dialog installs nothing. */
    fun declinePluginConsent() {
        val prompt = _pluginConsent.value ?: return
        _pluginConsent.value = null
        _catalog.value = _catalog.value.copy(
            installingId = null,
            lastResult = "${prompt.entry.name} ${prompt.entry.version} install declined",
        )
    }

    /** Has the user accepted plugin install consent for this id+version? */
    private suspend fun isPluginConsentAccepted(id: String, version: String): Boolean =
        consentStore.data.first()[consentedKey].orEmpty().contains(consentKey(id, version))

    /** The stored consent identifier for one id+version. */
    internal fun consentKey(id: String, version: String): String = "$id@$version"

    /** Remove an installed custom app by id — from BOTH install slots, so a
     *  shadowed stale record can never resurface after its twin is removed. */
    fun removeInstalled(id: String) {
        viewModelScope.launch {
            installStore.remove(id)
            installStore.removePlugin(id)
        }
    }

    /** Select one Home app.
     *
     * Built-in, custom and plugin apps are all selectable; unknown ids are ignored. */
    fun select(id: String) {
        if (HomeApplications.byId(id) == null &&
            externalApps.value.none { it.spec.id == id } &&
            pluginApps.value.none { it.spec.id == id }
        ) return
        // Before the stored selection is read, the carousel's first page would overwrite it.
        if (!selectionRead) return
        // A repeat tap on the already-selected app skips the write.
        if (selectedAppId.value == id) return
        viewModelScope.launch { repository.setSelectedAppId(id) }
    }
}
