package app.zendanix.terminal

import app.zendanix.notifications.SessionHubModel
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The host end of the agent hooks. A hook in the guest (`agentbridge/ps-notify` and its kin)
 * finds the launch record of the session it runs in (the record whose `root_pid=` is one of its
 * ancestors) and appends a line `<turn|permission|input> <text>` to `<record>.signal`. The bridge
 * takes those lines and keeps, per session, the last signal still waiting for the user.
 */
object AgentSignalBridge {
    enum class AgentAttentionPhase { NONE, PERMISSION_REQUEST, INPUT_REQUIRED }

    /** One hook call; [seq] grows with every signal received. */
    data class Signal(val seq: Long, val phase: SessionHubModel.Phase, val evidence: String) {
        val attention: AgentAttentionPhase
            get() = when (phase) {
                SessionHubModel.Phase.NEEDS_PERMISSION -> AgentAttentionPhase.PERMISSION_REQUEST
                SessionHubModel.Phase.NEEDS_INPUT -> AgentAttentionPhase.INPUT_REQUIRED
                else -> AgentAttentionPhase.NONE
            }
    }

    private val seq = AtomicLong()
    private val pending = ConcurrentHashMap<Long, Signal>()

    /** Takes the signals the session's hooks wrote since the last call; returns the pending one. */
    fun receive(sessionId: Long, recordPath: String): Signal? {
        val file = File("$recordPath.signal")
        val taken = File("$recordPath.signal.taken")
        // The rename takes the lines written so far; a hook appending later starts a new file.
        if (file.isFile && file.renameTo(taken)) {
            val lines = runCatching { taken.readLines() }.getOrDefault(emptyList())
            taken.delete()
            lines.mapNotNull(::parse).lastOrNull()?.let { pending[sessionId] = it }
        }
        return pending[sessionId]
    }

    fun pending(sessionId: Long): Signal? = pending[sessionId]

    fun attention(sessionId: Long): AgentAttentionPhase = pending[sessionId]?.attention ?: AgentAttentionPhase.NONE

    /** The user answered or dismissed the session's alert. */
    fun clear(sessionId: Long) {
        pending.remove(sessionId)
    }

    private fun parse(line: String): Signal? {
        val phase = when (line.substringBefore(' ').trim()) {
            "turn" -> SessionHubModel.Phase.TURN_DONE
            "permission" -> SessionHubModel.Phase.NEEDS_PERMISSION
            "input" -> SessionHubModel.Phase.NEEDS_INPUT
            else -> return null
        }
        val text = line.substringAfter(' ', "").trim().ifEmpty {
            SessionHubModel.phaseWord(phase, null, null).replaceFirstChar { it.uppercase() }
        }
        return Signal(seq.incrementAndGet(), phase, text)
    }
}
