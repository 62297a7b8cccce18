package app.zendanix.ui.files

/**
 * A notice from a file operation.
 *
 * [isError] marks it as a failure, and [seq] tells apart otherwise identical
 * notices.
 */
data class OpsNotice(
    val text: String,
    val isError: Boolean,
    val seq: Long,
)
