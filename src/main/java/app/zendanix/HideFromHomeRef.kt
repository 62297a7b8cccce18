package app.zendanix

import app.zendanix.launchers.LauncherViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * This is a plain reference, not an adapted one, because hideFromHome already returns Unit.
 */
private class HideFromHomeRef(
    viewModel: LauncherViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    LauncherViewModel::class.java,
    "hideFromHome",
    "hideFromHome(Ljava/lang/String;)V",
    0,
),
    Function1<String, Unit> {
    override fun invoke(p1: String) {
        (receiver as LauncherViewModel).hideFromHome(p1)
    }
}
