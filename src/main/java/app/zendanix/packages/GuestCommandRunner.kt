/*
 * Starts a guest process from a launch spec and returns its handle.
 */
package app.zendanix.packages

import app.zendanix.runtime.RuntimeProcessLauncher

interface GuestCommandRunner {
    fun start(spec: RuntimeProcessLauncher.LaunchSpec): GuestProcess
}
