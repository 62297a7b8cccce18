package app.zendanix.ui.files

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument callback; its name and signature strings must match retryLoad.
 */
internal class EditorRetryLoadReference(receiver: EditorSurface) :
    FunctionReferenceImpl(
        0,
        receiver,
        EditorSurface::class.java,
        "retryLoad",
        "retryLoad()V",
        0,
    ),
    () -> Unit {
    override fun invoke(): Unit = (receiver as EditorSurface).retryLoad()
}
