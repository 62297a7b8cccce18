package app.zendanix.apps

/** A registry tile's install recipe for the guided install step. */
data class ToolInstallSpec(
    val method: InstallMethod,
    /** Install command, for command-based installs. */
    val command: String? = null,
    /** Install script, for script installs. */
    val script: String? = null,
    val attribution: String? = null,
    /** Optional note shown to the user. */
    val note: String? = null,
)
