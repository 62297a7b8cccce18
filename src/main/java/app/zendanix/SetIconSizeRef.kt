package app.zendanix

import app.zendanix.settings.IconSize
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Binds setIconSize to this view model as a one-argument Unit callback; the returned Job is
 * ignored.
 */
private class SetIconSizeRef(viewModel: SettingsViewModel) :
    AdaptedFunctionReference(
        1,
        viewModel,
        SettingsViewModel::class.java,
        "setIconSize",
        "setIconSize(Lapp/zendanix/settings/IconSize;)Lkotlinx/coroutines/Job;",
        8,
    ),
    Function1<IconSize, Unit> {
    override fun invoke(p1: IconSize) {
        (receiver as SettingsViewModel).setIconSize(p1)
    }
}
