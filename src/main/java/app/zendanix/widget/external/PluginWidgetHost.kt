package app.zendanix.widget.external

import android.content.Context
import app.zendanix.widget.HomeApplication
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs external plugins and hands back the live [HomeApplication], caching the
 * loaded result per install so it is created once, then reused.
 */
class PluginWidgetHost(context: Context) {
    /**
     * The application context is what plugin code receives in create, so the host never keeps a
     * shorter-lived context alive.
     */
    private val appContext = context.applicationContext

    /**
     * Revoked plugin ids, replaced by [updateRevocations]. Read by the loader on
     * every load.
     */
    @Volatile
    private var revokedIds: Set<String> = emptySet()
    /**
     * A lambda, not the set itself, so every load reads whatever updateRevocations stored last.
     */
    private val loader = PluginLoader(appContext) { revokedIds }

    /**
     * Per-install outcomes, cached by [cacheKey] so an install that has already
     * resolved to [Outcome.Ready] or [Outcome.Failed] is not loaded again.
     */
    private val outcomes = ConcurrentHashMap<String, Outcome>()

    /**
     * The loaded application home widget for [install], or null if it failed
     * to load (runs the load + `create` on first call). Cached per install.
     */
    fun widget(install: PluginInstall): HomeApplication? =
        (outcome(install) as? Outcome.Ready)?.application

    /**
     * Why [install] did not load, or null once it has loaded. Backed by the same
     * cached [outcome] as [widget], so asking costs no extra load attempt.
     */
    fun failureReason(install: PluginInstall): String? =
        (outcome(install) as? Outcome.Failed)?.reason

    /**
     * The resolved outcome for [install] — loading the factory on first call and
     * caching the resulting [Outcome] ([Ready] or [Failed]) so repeat calls
     * reuse it.
     */
    fun outcome(install: PluginInstall): Outcome = outcomes.getOrPut(cacheKey(install)) {
        // Failed outcomes are cached too, so a failed install is not retried until its version or
        // hash changes. Under contention getOrPut may run the load twice, and the first stored
        // outcome wins.
        when (val result = loader.load(install)) {
            is PluginLoader.LoadResult.Failed -> Outcome.Failed(result.reason)
            is PluginLoader.LoadResult.Done -> resolveOutcome { result.plugin.create(appContext) }
        }
    }

    /** Replaces the revoked id set. */
    fun updateRevocations(ids: Set<String>) {
        // This only affects later loads. Outcomes that are already cached, including Ready ones,
        // are kept.
        revokedIds = ids
    }

    /** Identity of an install's contents, so a new version or hash re-loads. */
    private fun cacheKey(install: PluginInstall): String =
        "${install.id}@${install.version}@${install.sha256.take(12)}"

    sealed interface Outcome {
        /** Loaded and resolved to a live widget. */
        data class Ready(val application: HomeApplication) : Outcome

        /** Could not load, with the reason. */
        data class Failed(val reason: String) : Outcome
    }
}
