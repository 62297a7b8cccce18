package app.zendanix

/** Prepares the launch channel for the first word of [launchCommand]. */
internal suspend fun launchGuestCommandRecord(
    model: TerminalViewModel,
    launchCommand: List<String>,
): TerminalViewModel.LaunchChannel? = model.prepareLaunchChannel(launchCommand.first())
