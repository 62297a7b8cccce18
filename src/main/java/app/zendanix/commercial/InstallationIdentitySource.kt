package app.zendanix.commercial

/** Installation identity used for commercial operations. */
interface InstallationIdentitySource {
    /**
     * Suspending, so callers must invoke it from a coroutine.
     */
    suspend fun installId(): String
}
