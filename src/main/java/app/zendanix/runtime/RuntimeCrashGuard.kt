/*
 * Wraps runtime installation and removal so that any failure other than cancellation ends in a
 * definite state rather than escaping to the caller. Both paths share the same recovery on
 * failure: clean up transient files, push a state through forceState, and emit a Failed event.
 * Cancellation is always rethrown untouched.
 */
package app.zendanix.runtime

import java.io.IOException
import java.util.concurrent.CancellationException

object RuntimeCrashGuard {
    suspend fun install(
        storage: RuntimeStorage,
        installer: RuntimeInstaller,
        spec: RuntimeInstaller.RootfsSpec,
        onEvent: (RuntimeInstallEvent) -> Unit,
        onState: (RuntimeState) -> Unit,
        forceState: (RuntimeState) -> Unit,
    ) {
        try {
            // The installer reports its own progress through onEvent and onState, so only thrown
            // errors reach the handlers below.
            installer.install(spec, onEvent, onState)
        } catch (ce: CancellationException) {
            // Cancellation must propagate to the caller.
            throw ce
        } catch (t: Throwable) {
            // Best-effort cleanup of transient files, then force a terminal FAILED state.
            runCatching { storage.cleanupTransient() }
            forceState(RuntimeState.FAILED)
            onEvent(
                RuntimeInstallEvent.Failed(
                    state = RuntimeState.FAILED,
                    message = t.message ?: "install failed (${t::class.java.simpleName})",
                ),
            )
        }
    }

    fun remove(
        storage: RuntimeStorage,
        onEvent: (RuntimeInstallEvent) -> Unit,
        onState: (RuntimeState) -> Unit,
        forceState: (RuntimeState) -> Unit,
    ) {
        try {
            val deleted = storage.clearRuntime()
            // Transient cleanup runs even when deletion reported false, because it comes before
            // the check that throws.
            storage.cleanupTransient()
            // A false result becomes an exception so it takes the same REPAIR_REQUIRED path as a
            // thrown error; in that case cleanupTransient runs a second time in the catch.
            if (!deleted) throw IOException("runtime files could not be deleted")
            onState(RuntimeState.NOT_INSTALLED)
        } catch (ce: CancellationException) {
            // A cancelled remove() must not masquerade as a cleanup failure.
            throw ce
        } catch (t: Throwable) {
            runCatching { storage.cleanupTransient() }
            // A failed removal may leave runtime files partly deleted, so the state is
            // REPAIR_REQUIRED rather than FAILED.
            forceState(RuntimeState.REPAIR_REQUIRED)
            onEvent(
                RuntimeInstallEvent.Failed(
                    state = RuntimeState.REPAIR_REQUIRED,
                    message = "remove failed: ${t.message ?: t::class.java.simpleName}",
                ),
            )
        }
    }
}
