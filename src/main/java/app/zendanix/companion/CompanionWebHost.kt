package app.zendanix.companion

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import app.zendanix.keyboard.KeyboardInputRouter

import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Process-wide owner of companion WebView tabs, keyed by definition id. The
 * activity supplies a canvas and selects which tab is rendered on it.
 */
object CompanionWebHost {

    // --- process-wide tab store --------------------------------------------------

    /** definitionId → its WebView. */
    private val tabs: LinkedHashMap<String, WebView> = LinkedHashMap()

    /** URL to load when the tab is first presented, keyed by definitionId. */
    private val pendingLoad: MutableMap<String, String> = HashMap()

    /** Tabs whose next reload bypasses the HTTP cache; cleared on page finish. */
    private val hardReloadInFlight: MutableSet<String> = HashSet()

    /** The most recently prepared or activated definition; null after [clearAll]. */
    private var activeDefId: String? = null

    /** Application-scoped context, cached by [init]; never an Activity reference. */
    private var appContext: Context? = null

    private var cookiesConfigured = false
    /**
     * Weak references let a finished activity and its canvas be collected while this object lives
     * on.
     */
    private var canvasRef: WeakReference<FrameLayout>? = null
    private var canvasActivityRef: WeakReference<Activity>? = null

    // --- Integrator callback seams -------------------------------------------------

    /** Optional event sink; a no-op until [listener] is assigned. */
    private var listener: Listener? = null

    /** Host that launches the system file picker; null until wired. */
    private var fileChooserHost: FileChooserHost? = null
    /**
     * At most one chooser callback awaits a result at any time.
     */
    private var pendingFileChooser: ValueCallback<Array<Uri>>? = null

    /**
     * Cache the application context so later Intents/Toasts never hold an
     * Activity reference.
     */
    fun init(context: Context) {
        // Only the application context is stored, so a finished activity is never retained.
        appContext = context.applicationContext
    }

    fun setListener(value: Listener?) {
        listener = value
    }

    fun setFileChooserHost(value: FileChooserHost?) {
        fileChooserHost = value
    }

    fun setActive(defId: String?) {
        activeDefId = defId
    }

    /**
     * Best-effort system WebView version name, or "unknown".
     * Never throws: the API can be absent on unsupported/broken OS builds.
     */
    fun webViewVersion(): String {
        return try {
            val info = WebView.getCurrentWebViewPackage()
            // A blank version name counts as absent.
            info?.versionName?.takeIf { it.isNotBlank() } ?: "unknown"
        } catch (_: Throwable) {
            "unknown"
        }
    }

    // --- canvas lifecycle --------------------------------------------------------

    /**
     * The canvas FrameLayout that hosts the presented tab for [activity]. It is
     * reused while the activity is unchanged; a canvas retained for another
     * activity is rebuilt after dropping all tabs.
     */
    fun canvas(activity: Activity): FrameLayout {
        val existing = canvasRef?.get()
        val sameActivity = canvasActivityRef?.get() === activity
        if (existing != null && sameActivity) return existing
        // Recreation: the old canvas (and tabs beneath it) is gone — start clean.
        if (existing != null) clearAll()
        val fresh = FrameLayout(activity)
        canvasRef = WeakReference(fresh)
        canvasActivityRef = WeakReference(activity)
        return fresh
    }

    // --- tab lifecycle -----------------------------------------------------------

    /**
     * Prepare (create, cached) the WebView for [defId], staging [url] as a
     * pending load. Returns null when the system WebView cannot be created;
     * sets [runtimeFailed] so the caller can show the neutral failure banner.
     */
    fun prepare(defId: String, url: String, activity: Activity): WebView? {
        // Activity recreation: drop every stale tab & canvas reference the new
        // instance can no longer use (same rebuild as canvas()).
        val ref = canvasActivityRef
        // The stored activity is still alive but is a different instance. If it has already been
        // collected, tabs are kept.
        if (ref != null && ref.get() != null && ref.get() !== activity) {
            clearAll()
        }
        activeDefId = defId
        val cachedTab = tabs[defId]
        // A cached tab keeps its current page; url is staged only for a newly created WebView.
        if (cachedTab != null) return cachedTab

        configureCookiesOnce()
        val created = try {
            createWebView(activity, defId)
        } catch (_: Throwable) {
            // A failed creation adds no tab and no pending load, so the next prepare tries again.
            runtimeFailed = true
            return null
        }
        runtimeFailed = false
        tabs[defId] = created
        pendingLoad[defId] = url
        return created
    }

    /** Set when creating a WebView threw (the "couldn't start" banner case). */
    @Volatile
    var runtimeFailed: Boolean = false
        /**
         * Written only by prepare; callers read it after a null return.
         */
        private set

    /**
     * Show [webView] as the sole on-canvas child, pause every other tab, and
     * fire the pending first load — deferred until the view has been laid out.
     */
    fun present(defId: String, webView: WebView) {
        val canvas = canvasRef?.get() ?: return
        val pendingUrl = pendingLoad[defId]
        // The canvas is left untouched only when nothing is pending and this view is already its
        // sole child. Any other state rebuilds the canvas and re-runs the pause/resume pass.
        val alreadyPresented = pendingUrl == null &&
            canvas.childCount == 1 &&
            canvas.getChildAt(0) === webView
        if (!alreadyPresented) {
            canvas.removeAllViews()
            canvas.addView(
                webView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
            // Resume the shown tab first, then pause every other tab so at most one runs.
            webView.onResume()
            // Ensure no other live tab is active.
            for ((id, tab) in tabs) {
                // A failing pause on one tab must not stop the others from pausing.
                if (id != defId) runCatching { tab.onPause() }
            }
        }
        if (pendingUrl != null) {
            pendingLoad.remove(defId)
            // Load at once only when laid out with no layout pending; otherwise wait for the next
            // layout pass so the page starts at its real size.
            if (webView.isLaidOut && !webView.isLayoutRequested) {
                // Load only if this view is still the tab for defId. An eviction or renderer death
                // in the meantime must not load into a destroyed or replaced view.
                if (tabs[defId] === webView) runCatching { webView.loadUrl(pendingUrl) }
            } else {
                webView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
                    ) {
                        // Unregister first so the deferred load fires at most once, even if layout
                        // changes again.
                        v.removeOnLayoutChangeListener(this)
                        if (tabs[defId] === webView) {
                            runCatching { webView.loadUrl(pendingUrl) }
                        }
                    }
                })
            }
        }
    }

    /** Evict and destroy one tab. */
    fun forgetTab(defId: String) {
        pendingLoad.remove(defId)
        // Pending state is dropped even when defId has no tab.
        hardReloadInFlight.remove(defId)
        val evicted = tabs.remove(defId) ?: return
        val canvas = canvasRef?.get()
        // The canvas is emptied only when it is showing the evicted view; another tab on screen
        // stays.
        if (canvas != null && canvas.getChildAt(0) === evicted) {
            canvas.removeAllViews()
        }
        destroyQuietly(evicted)
    }

    fun forgetDefinition(defId: String) = forgetTab(defId)

    /** Destroy every tab and empty the canvas. */
    fun clearAll() {
        pendingLoad.clear()
        hardReloadInFlight.clear()
        canvasRef?.get()?.removeAllViews()
        // Iterate a copy; the map is cleared only after every view is destroyed.
        for (tab in tabs.values.toList()) {
            destroyQuietly(tab)
        }
        tabs.clear()
        // With no active id, resumeActive resumes nothing until the next prepare or setActive.
        activeDefId = null
    }

    /** Load [url] in [defId]'s tab unless the tab is already showing it. */
    fun navigate(defId: String, url: String) {
        val webView = tabs[defId] ?: return
        if (webView.url == url) return
        runCatching { webView.loadUrl(url) }
    }

    private fun createWebView(activity: Activity, defId: String): WebView {
        val webView = WebView(activity)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // File and content URLs are blocked; pages get only network content.
            allowFileAccess = false
            allowContentAccess = false
        }

        // Focusable so the page can take keyboard focus; gaining focus makes
        // this WebView KeyboardInputRouter's target.
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Focus gained makes this view the router's keyboard target; losing focus leaves
                // the target as is.
                KeyboardInputRouter.webTarget = webView
                KeyboardInputRouter.onWebFocusGained?.invoke()
            }
        }

        webView.setDownloadListener(downloadListener())
        webView.webViewClient = client(defId)
        webView.webChromeClient = chromeClient(defId)
        return webView
    }

    private fun client(defId: String): WebViewClient = object : WebViewClient() {

        // The allow/deny dispatch: http(s) stays in-tab, intent:// resolves into
        // the system, everything else (tel:, mailto:, market:, …) is deferred to
        // the platform, and anything unresolvable routes to the Integrator.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            // A URI with no scheme falls to the else branch and is resolved externally.
            return when (uri.scheme?.lowercase(Locale.ROOT)) {
                "http", "https" -> false
                "intent" -> {
                    try {
                        val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                        // Web content may only reach browsable targets, never an explicit component.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        // Clearing the component and selector means a page-built intent can only
                        // be resolved implicitly, not aimed at a named component.
                        intent.component = null
                        intent.selector = null
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // With no cached context (init not called) the link is consumed with no
                        // effect and no listener call.
                        appContext?.startActivity(intent)
                    } catch (_: Exception) {
                        listener?.onExternalLinkUnhandled(uri)
                    }
                    // The intent: URL is always consumed, success or failure, so the WebView never
                    // tries to load it itself.
                    true
                }
                else -> {
                    resolveExternally(uri)
                    true
                }
            }
        }

        // Also fires on reloads (isReload is not checked), so a reload records the visit again.
        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            val visited = url ?: return
            listener?.onVisitStarted(defId, visited)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // remove() is true only for a hard reload in flight, so normal page finishes leave the
            // cache mode alone.
            if (hardReloadInFlight.remove(defId)) {
                runCatching { view.settings.cacheMode = WebSettings.LOAD_DEFAULT }
            }
        }

        // Main-frame errors surface the neutral message; no auto-retry loop.
        override fun onReceivedError(
            view: WebView, request: WebResourceRequest, error: WebResourceError,
        ) {
            // Subresource failures are ignored; only the top document reports an error.
            if (!request.isForMainFrame) return
            val description = error.description?.toString()?.takeIf { it.isNotBlank() }
                ?: "error ${error.errorCode}"
            listener?.onMainFrameError(defId, description)
        }

        // Renderer death: drop the tab so it can never be re-shown as the active
        // WebView, then tell the Integrator.
        override fun onRenderProcessGone(
            view: WebView, detail: RenderProcessGoneDetail,
        ): Boolean {
            // Remove from the store before destroying, so no path can fetch or present the dead
            // view.
            tabs.remove(defId)
            pendingLoad.remove(defId)
            hardReloadInFlight.remove(defId)
            val canvas = canvasRef?.get()
            if (canvas != null && canvas.getChildAt(0) === view) {
                canvas.removeAllViews()
            }
            destroyQuietly(view)
            listener?.onRendererGone(defId)
            // Returning true reports the crash as handled, so only this tab is lost rather than
            // the app process.
            return true
        }
    }

    /** External URI resolution; unresolvable URIs are reported to the listener. */
    internal fun resolveExternally(uri: Uri) {
        try {
            val ctx = appContext ?: return
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (_: Exception) {
            listener?.onExternalLinkUnhandled(uri)
        }
    }

    private fun chromeClient(defId: String): WebChromeClient = object : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest) {
            // No camera/mic/protected-media grants.
            request.deny()
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback?,
        ) {
            // Geolocation is denied and the decision is not retained.
            callback?.invoke(origin, false, false)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: WebChromeClient.FileChooserParams?,
        ): Boolean {
            val host = fileChooserHost
            if (host == null) {
                // No picker host wired: decline so the page isn't left hanging.
                filePathCallback.onReceiveValue(null)
                return true
            }
            // Never orphan a previous callback.
            pendingFileChooser?.onReceiveValue(null)
            pendingFileChooser = filePathCallback
            val acceptType = fileChooserParams?.acceptTypes
                ?.firstOrNull { it.isNotBlank() }
            host.launch(acceptType) { uri ->
                // Complete this request's callback, with null on cancel, unless a newer request
                // has already answered it.
                if (pendingFileChooser === filePathCallback) {
                    pendingFileChooser = null
                    filePathCallback.onReceiveValue(uri?.let { arrayOf(it) })
                }
            }
            return true
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            val pageTitle = title ?: return
            // Blank titles are not forwarded.
            if (pageTitle.isBlank()) return
            listener?.onTitleReceived(defId, pageTitle)
        }
    }

    private fun downloadListener(): DownloadListener =
        DownloadListener { url, _, _, mimetype, _ ->
            val ctx = appContext ?: return@DownloadListener
            val uri = Uri.parse(url)
            // Only http(s) downloads are handled; data:, blob: and other schemes are ignored.
            if (uri.scheme?.lowercase(Locale.ROOT) !in listOf("http", "https")) return@DownloadListener
            try {
                val rawName = uri.lastPathSegment ?: "download"
                // lastPathSegment may be null or blank; both fall back to "download".
                val name = rawName.substringAfterLast('/')
                    .ifBlank { "download" }
                // The suffix is the epoch millis modulo 100000, so it always lies in 0..99999 and
                // goes after any extension. For example, "report.pdf" at millis ending in 12345
                // becomes "report.pdf-12345".
                val uniqueName = "$name-${System.currentTimeMillis() % 100000}"
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalFilesDir(
                        ctx, Environment.DIRECTORY_DOWNLOADS, uniqueName,
                    )
                    // The MIME type is set only when the server sent a non-blank one.
                    mimetype?.takeIf { it.isNotBlank() }?.let { setMimeType(it) }
                }
                // A missing DownloadManager skips enqueue without throwing.
                val manager = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
                manager?.enqueue(request)
                Toast.makeText(ctx, "Downloading to app storage…", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
                // Download failures are ignored.
            }
            Unit
        }

    /** Accept first-party cookies; configured once per process. Third-party cookies are set per WebView. */
    private fun configureCookiesOnce() {
        // The flag is set only after every call succeeds, so a throw leaves it false and the next
        // prepare retries.
        if (cookiesConfigured) return
        try {
            val cookies = CookieManager.getInstance()
            cookies.setAcceptCookie(true)
            cookiesConfigured = true
        } catch (_: Throwable) {
            // Retried on the next prepare.
        }
    }

    /** Fully quiesce then destroy a WebView so no call survives the tab. */
    internal fun destroyQuietly(webView: WebView) {
        try {
            // Detach the keyboard router before destroy so typed input never reaches a destroyed
            // view.
            if (KeyboardInputRouter.webTarget === webView) {
                KeyboardInputRouter.webTarget = null
            }
        } catch (_: Throwable) {
        }
        try {
            // Stop, pause and clear before destroy() so no load or timer outlives the tab.
            webView.stopLoading()
            webView.onPause()
            webView.clearHistory()
            webView.destroy()
        } catch (_: Exception) {
            // Destroy must never throw into the caller (eviction/renderer-gone).
        }
    }

    // --- navigation controls -------------------------------------------------------

    /** True when [defId]'s tab can navigate back (false for null/unknown). */
    fun canGoBack(defId: String?): Boolean =
        defId?.let { tabs[it]?.canGoBack() } ?: false

    /**
     * Navigate [defId]'s tab back one step. Returns false when the tab can't go
     * back, is null, or is unknown.
     */
    fun goBack(defId: String?): Boolean {
        val id = defId ?: return false
        val webView = tabs[id] ?: return false
        if (!webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    /** Reload [defId]'s tab; false when null, unknown, or the reload threw. */
    fun reload(defId: String?): Boolean {
        val target = defId?.let { tabs[it] } ?: return false
        return try {
            target.reload()
            true
        } catch (_: Throwable) {
            false
        }
    }

    /** Cache-bypass reload (LOAD_NO_CACHE); the cache mode is restored when the page finishes. */
    fun reloadHard(defId: String?): Boolean {
        val id = defId ?: return false
        val target = tabs[id] ?: return false
        return try {
            target.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            // Flag before reload() so the onPageFinished that follows restores LOAD_DEFAULT.
            hardReloadInFlight.add(id)
            target.reload()
            true
        } catch (_: Throwable) {
            // The reload never started, so no page finish will clear the flag.
            hardReloadInFlight.remove(id)
            false
        }
    }

    // --- app lifecycle forwarding ----------------------------------------------------

    /** Pause every tab and flush cookies. */
    fun pauseAll() {
        for (tab in tabs.values) runCatching { tab.onPause() }
        // Cookies are flushed only when at least one tab exists.
        if (tabs.isNotEmpty()) {
            try {
                CookieManager.getInstance().flush()
            } catch (_: Throwable) {
            }
        }
    }

    /** Resume only the active tab. */
    fun resumeActive() {
        // Only the active tab resumes; the others stay paused.
        activeDefId?.let { id -> tabs[id]?.onResume() }
    }

    fun hasLiveTabs(): Boolean = tabs.isNotEmpty()

    // --- Integrator-implemented seams ------------------------------------------------

    /** Opens the system file picker. */
    fun interface FileChooserHost {
        /** Launch a picker for [acceptType] (may be null = any). Must eventually call
         *  [onResult] exactly once with the chosen Uri, or null on cancel. */
        fun launch(acceptType: String?, onResult: (Uri?) -> Unit)
    }

    /** Companion event sink; every callback defaults to a no-op. */
    interface Listener {
        /** A top-level (or same-tab redirect) URL was visited — record it. */
        fun onVisitStarted(defId: String, url: String) {}

        /** A main-frame load error with a neutral, user-facing description. */
        fun onMainFrameError(defId: String, description: String) {}

        /** The page title arrived/changed. */
        fun onTitleReceived(defId: String, title: String) {}

        /** A link subtype the platform could not resolve. */
        fun onExternalLinkUnhandled(uri: Uri) {}

        /** The renderer died and the tab was dropped. */
        fun onRendererGone(defId: String) {}
    }
}
