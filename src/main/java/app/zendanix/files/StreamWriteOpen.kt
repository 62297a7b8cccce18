package app.zendanix.files

/** Result of opening an atomic write session: the session, or a reason (and whether access was denied). */
sealed interface StreamWriteOpen {
    data class Ok(val session: AtomicWriteSession) : StreamWriteOpen
    /**
     * Denied defaults to false, so ordinary failures need not flag refused access.
     */
    data class Error(val reason: String, val denied: Boolean = false) : StreamWriteOpen
}
