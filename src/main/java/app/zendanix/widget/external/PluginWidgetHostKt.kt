@file:JvmName("PluginWidgetHostKt")

package app.zendanix.widget.external

import app.zendanix.widget.HomeApplication
import app.zendanix.widget.external.PluginWidgetHost.Outcome

/**
 * Runs [createApplication] and wraps its result in [Outcome.Ready], turning any
 * throw into [Outcome.Failed] (`"<Class>: <msg>"`) instead of letting it escape.
 */
internal fun resolveOutcome(createApplication: () -> HomeApplication): Outcome =
    try {
        Outcome.Ready(createApplication())
    } catch (e: Throwable) {
        // A null message becomes, for example, "IllegalStateException: no detail". Catching
        // Throwable means Errors also become Failed.
        Outcome.Failed("${e::class.java.simpleName}: ${e.message ?: "no detail"}")
    }
