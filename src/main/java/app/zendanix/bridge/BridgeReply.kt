package app.zendanix.bridge

/**
 * The answer a guest shim decodes with plain `head`/`sed`/`tail`: an
 * exit-code line, a stderr line-count line, the stderr lines, then stdout.
 */
data class BridgeReply(val code: Int, val err: String, val out: String) {

    /**
     * The complete response file contents, cut to at most
     * [MAX_REPLY_CHARS] characters.
     */
    fun encode(): String {
        val errLines = if (err.isEmpty()) emptyList() else err.trimEnd(*CharArray(0)).split(*CharArray(0))
        val body = buildString {
            append(code).append('\n')
            append(errLines.size).append('\n')
            for (line in errLines) append(line).append('\n')
            append(out)
        }
        return if (body.length <= MAX_REPLY_CHARS) body else body.substring(0, MAX_REPLY_CHARS)
    }

    companion object {
        const val MAX_REPLY_CHARS = 64 * 1024

        fun error(code: Int, message: String) = BridgeReply(code, message, "")
    }
}
