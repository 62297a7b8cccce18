package app.zendanix.ui.files

/**
 * A share handoff that is ready: the content URI kept as a string, together
 * with the file name and its MIME type.
 */
data class ShareReady(
    val name: String,
    val uriString: String,
    val mimeType: String,
)
