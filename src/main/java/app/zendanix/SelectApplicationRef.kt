package app.zendanix

import app.zendanix.widget.HomeApplicationViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls select on the HomeApplicationViewModel it was built with, passing the string through
 * unchanged.
 */
private class SelectApplicationRef(
    viewModel: HomeApplicationViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    HomeApplicationViewModel::class.java,
    "select",
    "select(Ljava/lang/String;)V",
    0,
),
    Function1<String, Unit> {
    override fun invoke(p1: String) {
        (receiver as HomeApplicationViewModel).select(p1)
    }
}
