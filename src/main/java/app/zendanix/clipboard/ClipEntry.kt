package app.zendanix.clipboard

import kotlinx.serialization.Serializable

/**
 * One saved clip.
 *
 * [text] holds the content of a [ClipKind.TEXT] entry. An image's bytes are kept on disk instead;
 * the entry keeps only the [file] name and its [mime].
 */
@Serializable
data class ClipEntry(
    val id: String,
    val kind: ClipKind,
    val text: String? = null,
    /** The image file name. Null for TEXT. */
    val file: String? = null,
    val mime: String? = null,
    val size: Long = 0,
    val savedAt: Long,
    val pinned: Boolean = false,
    /** Hash of the content, so an identical clip can be recognised. */
    val hash: String,
)
