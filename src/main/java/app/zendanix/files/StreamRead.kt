package app.zendanix.files

import java.io.InputStream

/** Result of opening a stream for reading: the stream, or a reason it could not be opened. */
sealed interface StreamRead {
    /**
     * Sealed, so a when over Ok and Error is exhaustive without an else branch.
     */
    data class Ok(val stream: InputStream) : StreamRead
    data class Error(val reason: String) : StreamRead
}
