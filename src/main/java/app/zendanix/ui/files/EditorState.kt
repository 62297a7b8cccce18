package app.zendanix.ui.files

/**
 * What the text editor shows: the file's [name] and [text], loading and its error, the last save
 * error, the missing-file confirmation, the unsaved-changes guard, and [closed] once it is left.
 */
data class EditorState(
    val name: String,
    val text: String = "",
    val loading: Boolean = true,
    val loadError: String? = null,
    val saveError: String? = null,
    val saveConfirm: SaveConfirmState? = null,
    val backGuard: Boolean = false,
    val dirty: Boolean = false,
    val saving: Boolean = false,
    val closed: Boolean = false,
)
