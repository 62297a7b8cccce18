package app.zendanix.files

/** The outcome of reading a file's contents. */
sealed interface ReadResult {
    /**
     * Equality compares the array by reference, not by its contents.
     */
    data class Ok(val bytes: ByteArray) : ReadResult
    /** The file is too large to read; [sizeBytes] is its size. */
    data class TooLarge(val sizeBytes: Long) : ReadResult
    /** The file could not be read; [reason] describes why. */
    data class Error(val reason: String) : ReadResult
}
