package app.zendanix.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The companion sheet's state: the stored companions (seeded with the built-in ones), the open
 * tabs and the selected one, page titles, last URLs and failures per tab, and the sheet's settled
 * and last expanded height. The tabs' WebViews live in [CompanionWebHost].
 */
class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = CompanionRepository(application)

    /** Tabs opened by URL (a guest server, say), which are not stored companions. */
    private val adHoc = MutableStateFlow<List<CompanionDef>>(emptyList())

    val definitions: StateFlow<List<CompanionDef>> =
        combine(repository.definitions, adHoc) { stored, extra -> stored + extra }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _openTabs = MutableStateFlow<List<String>>(emptyList())
    val openTabs: StateFlow<List<String>> = _openTabs.asStateFlow()

    private val _activeTab = MutableStateFlow<String?>(null)
    val activeTab: StateFlow<String?> = _activeTab.asStateFlow()

    val pageTitles = MutableStateFlow<Map<String, String>>(emptyMap())

    private val lastUrls = HashMap<String, String>()

    private val _failures = MutableStateFlow<Map<String, CompanionFailure>>(emptyMap())
    val failures: StateFlow<Map<String, CompanionFailure>> = _failures.asStateFlow()

    private val _settledFraction = MutableStateFlow(0f)
    val settledFraction: StateFlow<Float> = _settledFraction.asStateFlow()
    private var lastExpanded = 0f

    init {
        viewModelScope.launch { repository.seed() }
    }

    fun definition(defId: String): CompanionDef? = definitions.value.firstOrNull { it.id == defId }

    /** The address a tab opens at: where it was last, else its companion's URL. */
    fun urlFor(defId: String): String? = lastUrls[defId] ?: definition(defId)?.url

    fun recordLastUrl(defId: String, url: String) {
        lastUrls[defId] = url
    }

    fun recordMainFrameError(defId: String, description: String) {
        _failures.value = _failures.value +
            (defId to CompanionFailure(CompanionFailureKind.LOAD_ERROR, description, CompanionWebHost.webViewVersion()))
    }

    fun recordRendererGone(defId: String) {
        _failures.value = _failures.value + (defId to CompanionFailure(CompanionFailureKind.RENDERER_GONE))
    }

    /** Reloads [defId]'s tab after a failure; a tab whose renderer went is prepared again. */
    fun retry(defId: String) {
        _failures.value = _failures.value - defId
        CompanionWebHost.reload(defId)
    }

    /** Opens stored companion [defId] in a tab (or selects its tab) and raises the sheet. */
    fun openCompanion(defId: String) {
        if (definition(defId) == null) return
        if (defId !in _openTabs.value) _openTabs.value = _openTabs.value + defId
        selectTab(defId)
    }

    /** Opens [url] in an ad-hoc tab of its own (one per address) and raises the sheet. */
    fun openWithUrl(url: String) {
        val normalized = CompanionValidation.normalizeUrl(url) ?: return
        val id = "url:$normalized"
        if (adHoc.value.none { it.id == id }) {
            val name = java.net.URI(normalized).rawAuthority ?: normalized
            adHoc.value = adHoc.value + CompanionDef(id, name, normalized)
        }
        if (id !in _openTabs.value) _openTabs.value = _openTabs.value + id
        selectTab(id)
    }

    /** Opens the first companion when no tab is open, else raises the selected tab. */
    fun openDefault() {
        val id = _activeTab.value ?: _openTabs.value.firstOrNull()
        if (id != null) selectTab(id) else definitions.value.firstOrNull()?.let { openCompanion(it.id) }
    }

    fun selectTab(defId: String) {
        if (defId !in _openTabs.value) return
        _activeTab.value = defId
        CompanionWebHost.setActive(defId)
        raise()
    }

    /** Closes [defId]'s tab and drops its WebView; the sheet lowers when no tab is left. */
    fun closeTab(defId: String) {
        val tabs = _openTabs.value
        val index = tabs.indexOf(defId)
        if (index < 0) return
        val rest = tabs - defId
        _openTabs.value = rest
        CompanionWebHost.forgetTab(defId)
        lastUrls.remove(defId)
        _failures.value = _failures.value - defId
        pageTitles.value = pageTitles.value - defId
        adHoc.value = adHoc.value.filter { it.id != defId }
        if (_activeTab.value == defId) {
            val next = rest.getOrNull(index) ?: rest.lastOrNull()
            _activeTab.value = next
            CompanionWebHost.setActive(next)
        }
        if (rest.isEmpty()) settle(0f)
    }

    /** Stores where a drag left the sheet (see [CompanionHeights.settled]). */
    fun settle(fraction: Float) {
        val settled = CompanionHeights.settled(fraction)
        if (CompanionHeights.isRaised(settled)) lastExpanded = settled
        _settledFraction.value = settled
    }

    fun raise() {
        _settledFraction.value = CompanionHeights.canvasTarget(_settledFraction.value, lastExpanded)
        lastExpanded = _settledFraction.value
    }

    /** What system Back does now: go back in the page, lower the sheet, or leave it to the screen. */
    fun backAction(): CompanionBackAction = when {
        !CompanionHeights.isRaised(_settledFraction.value) -> CompanionBackAction.PASS_THROUGH
        CompanionWebHost.canGoBack(_activeTab.value) -> CompanionBackAction.WEB_BACK
        else -> CompanionBackAction.COLLAPSE
    }

    fun goBack(): Boolean = CompanionWebHost.goBack(_activeTab.value)
}
