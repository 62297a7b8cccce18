package app.zendanix

import app.zendanix.packages.CliAppCatalogEntry
import app.zendanix.packages.PackageGateway

/** Loads the installed guest version for [entry] via the app's `PackageGateway`. */
internal suspend fun loadInstalledVersion(entry: CliAppCatalogEntry): String? =
	PackageGateway.installedVersion(entry.packageName)
