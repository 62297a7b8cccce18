package app.zendanix.notifications

import java.util.LinkedHashMap

/**
 * The last few things a session has said that the user may still need to act on.
 */
class AlertHistory(private val maxPerSession: Int = MAX_MESSAGES) {

    data class Message(
        val sender: String?,
        val text: String,
        val timeMillis: Long,
    )

    /**
     * Insertion order makes sessionIds() list sessions by their first message since their last
     * clear.
     */
    private val bySession = LinkedHashMap<Long, ArrayDeque<Message>>()

    fun add(sessionId: Long, message: Message) {
        val buffer = bySession.getOrPut(sessionId) { ArrayDeque() }
        // An identical repeat of the last message replaces it instead of being added twice.
        if (buffer.lastOrNull()?.let { it.sender == message.sender && it.text == message.text } == true) {
            buffer.removeLast()
        }
        buffer.addLast(message)
        /**
         * The oldest messages drop first. With maxPerSession of zero, every add leaves the buffer
         * empty.
         */
        while (buffer.size > maxPerSession) buffer.removeFirst()
    }

    /**
     * Returns a copy, oldest first; an unknown session gives an empty list.
     */
    fun messages(sessionId: Long): List<Message> = bySession[sessionId]?.toList().orEmpty()

    fun clear(sessionId: Long) {
        bySession.remove(sessionId)
    }

    fun sessionIds(): List<Long> = bySession.keys.toList()

    companion object {
        const val MAX_MESSAGES = 6
    }
}
