package app.zendanix.clipboard

/** Kind of one clipboard history entry. */
enum class ClipKind {
    /** Text, stored as text. */
    TEXT,

    /** An image, stored as a file. */
    IMAGE,
}
