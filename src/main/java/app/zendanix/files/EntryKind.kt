package app.zendanix.files

/** The kind of a listed entry. */
enum class EntryKind { DIRECTORY, FILE, SYMLINK, OTHER }
