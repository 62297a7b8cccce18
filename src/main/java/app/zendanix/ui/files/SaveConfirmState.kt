package app.zendanix.ui.files

/**
 * Open-editor save confirmation state. [missing] marks that the file being
 * saved no longer exists.
 */
data class SaveConfirmState(
    val missing: Boolean,
)
