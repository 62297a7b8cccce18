package app.zendanix.ui.files

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callback bound to one EditorSurface; name and signature strings must match
 * dismissSaveError.
 */
internal class EditorDismissSaveErrorReference(receiver: EditorSurface) :
    FunctionReferenceImpl(
        0,
        receiver,
        EditorSurface::class.java,
        "dismissSaveError",
        "dismissSaveError()V",
        0,
    ),
    () -> Unit {
    override fun invoke(): Unit = (receiver as EditorSurface).dismissSaveError()
}
