/*
 * Exposes TerminalViewModel.dismissLaunchError as a zero-argument function reference that holds
 * the view model as its receiver and casts it back on each invoke.
 */
package app.zendanix

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissLaunchErrorRef(viewModel: TerminalViewModel) :
    FunctionReferenceImpl(0, viewModel, TerminalViewModel::class.java, "dismissLaunchError", "dismissLaunchError()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as TerminalViewModel).dismissLaunchError()
    }
}
