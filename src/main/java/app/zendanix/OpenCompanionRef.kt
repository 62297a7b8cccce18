package app.zendanix

import app.zendanix.companion.CompanionViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * This is a plain reference, not an adapted one, because openCompanion already returns Unit.
 */
private class OpenCompanionRef(
    viewModel: CompanionViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    CompanionViewModel::class.java,
    "openCompanion",
    "openCompanion(Ljava/lang/String;)V",
    0,
),
    Function1<String, Unit> {
    override fun invoke(p1: String) {
        (receiver as CompanionViewModel).openCompanion(p1)
    }
}
