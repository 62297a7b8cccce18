package app.zendanix

import app.zendanix.packages.PackageGateway

/**
 * The command paths for [names], in one lookup. See [commandAppPath].
 */
suspend fun commandPaths(names: List<String>): Map<String, String> = PackageGateway.commandPaths(names)
