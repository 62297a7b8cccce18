package app.zendanix

import app.zendanix.apps.CommandApp
import app.zendanix.apps.probeName
import app.zendanix.packages.PackageGateway

/**
 * The path of the command for the given app, looked up by its [probeName].
 */
suspend fun commandAppPath(app: CommandApp): String? = PackageGateway.commandPath(app.probeName())
