package app.zendanix.apps

/** How a [ToolInstallSpec] installs its tool. */
enum class InstallMethod { NPM, SCRIPT }
