package app.zendanix.launchers

/**
 * Pure validation for the custom-tool editor form. Each validator returns the
 * trimmed value, or null when it is not acceptable.
 */
object CustomToolValidation {
    const val MAX_NAME_LENGTH = 40
    const val MAX_COMMAND_LENGTH = 256

    fun validateName(raw: String): String? {
        val name = raw.trim()
        return if (name.isEmpty() || name.length > MAX_NAME_LENGTH) null else name
    }

    fun validateCommand(raw: String): String? {
        val command = raw.trim()
        // Limits apply to the trimmed text, so surrounding spaces never count toward the cap.
        // Whitespace-only input yields null.
        if (command.isEmpty() || command.length > MAX_COMMAND_LENGTH) return null
        // Line breaks and NUL characters are rejected.
        if (command.any { it == '\n' || it == '\r' || it == '\u0000' }) return null
        return command
    }
}
