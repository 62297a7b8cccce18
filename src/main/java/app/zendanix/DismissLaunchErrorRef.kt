package app.zendanix

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * dismissLaunchError already returns Unit, so there is no result to adapt or drop.
 */
private class DismissLaunchErrorRef(viewModel: TerminalViewModel) :
    FunctionReferenceImpl(0, viewModel, TerminalViewModel::class.java, "dismissLaunchError", "dismissLaunchError()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as TerminalViewModel).dismissLaunchError()
    }
}
