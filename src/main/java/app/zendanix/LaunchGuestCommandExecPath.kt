package app.zendanix

import app.zendanix.packages.PackageGateway

/** Looks up the guest path of the command named [probeName]. */
internal suspend fun launchGuestCommandExecPath(probeName: String): String? =
    PackageGateway.commandPath(probeName)
