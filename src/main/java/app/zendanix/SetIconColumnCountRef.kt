package app.zendanix

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Callback for setIconColumnCount; the count passes through unchanged and the returned Job is
 * dropped.
 */
private class SetIconColumnCountRef(viewModel: SettingsViewModel) :
    AdaptedFunctionReference(1, viewModel, SettingsViewModel::class.java, "setIconColumnCount", "setIconColumnCount(I)Lkotlinx/coroutines/Job;", 8),
    Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        (receiver as SettingsViewModel).setIconColumnCount(p1)
    }
}
