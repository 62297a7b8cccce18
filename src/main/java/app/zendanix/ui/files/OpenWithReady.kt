package app.zendanix.ui.files

/**
 * A file ready to hand to an external app: its [name], content [uriString] and [mimeType].
 * [install] marks it for installation; [targetPackage], when non-null, names the app to open it in.
 */
internal data class OpenWithReady(
    val name: String,
    val uriString: String,
    val mimeType: String,
    val install: Boolean = false,
    val targetPackage: String? = null,
)
