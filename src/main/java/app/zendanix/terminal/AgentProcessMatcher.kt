package app.zendanix.terminal

/** Decides whether a process is the program a registry token names. */
object AgentProcessMatcher {
    /** Programs that run an agent's script as their first non-option argument. */
    private val interpreters = setOf("node", "nodejs", "bun", "deno", "python", "python3", "sh", "bash", "dash", "perl")

    /**
     * The name that matched [registryToken]: the basename of argv[0] or of the executable, or of
     * the script an interpreter runs (`node …/bin/claude`). Null when [p] is not that program.
     */
    fun match(registryToken: String, p: ProcfsProcess): String? {
        val argv = p.argv.orEmpty()
        val program = argv.firstOrNull()?.let(::baseName)
        if (program == registryToken) return program
        p.exePath?.let(::baseName)?.takeIf { it == registryToken }?.let { return it }
        if (program == null || program.trimEnd { it.isDigit() || it == '.' } !in interpreters) return null
        val script = argv.drop(1).firstOrNull { !it.startsWith("-") } ?: return null
        return baseName(script).takeIf { it == registryToken || it.substringBeforeLast('.') == registryToken }
    }

    private fun baseName(path: String): String = path.substringAfterLast('/')
}
