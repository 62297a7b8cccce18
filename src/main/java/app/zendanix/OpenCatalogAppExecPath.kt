package app.zendanix

import app.zendanix.packages.CliAppCatalogEntry
import app.zendanix.packages.PackageGateway

/** Resolves the path of [entry]'s executable. */
internal suspend fun openCatalogAppExecPath(entry: CliAppCatalogEntry): String =
    PackageGateway.executablePath(entry.executable)
