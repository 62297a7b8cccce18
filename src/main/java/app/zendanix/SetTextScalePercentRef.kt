package app.zendanix

import kotlin.jvm.internal.AdaptedFunctionReference
import kotlin.jvm.functions.Function1

/**
 * Adapts setTextScalePercent to a Unit-returning callback; the Job it returns is dropped.
 */
private class SetTextScalePercentRef(viewModel: SettingsViewModel) :
    AdaptedFunctionReference(1, viewModel, SettingsViewModel::class.java, "setTextScalePercent", "setTextScalePercent(I)Lkotlinx/coroutines/Job;", 8),
    Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        (receiver as SettingsViewModel).setTextScalePercent(p1)
    }
}
