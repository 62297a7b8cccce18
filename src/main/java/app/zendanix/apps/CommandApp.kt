package app.zendanix.apps

/** A launcher tile: the command it runs and how it is shown. */
data class CommandApp(
    val id: String,
    val displayName: String,
    val launchCommand: List<String>,
    val description: String,
    val monogram: String,
)
