package app.zendanix

import app.zendanix.packages.CliAppCatalog
import app.zendanix.packages.PackageGateway

/**
 * The installed versions of the packages of every [CliAppCatalog] entry, in
 * one lookup.
 */
suspend fun installedCatalogVersions(): Map<String, String> =
    PackageGateway.installedVersions(CliAppCatalog.entries.map { it.packageName })
