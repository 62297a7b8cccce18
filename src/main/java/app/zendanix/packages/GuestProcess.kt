/*
 * Handle to a started guest process: await its ExecResult with a nullable timeout, or destroy it.
 */
package app.zendanix.packages

interface GuestProcess {
    fun waitFor(timeoutMs: Long?): ExecResult
    fun destroy()
}
