package app.zendanix

import app.zendanix.settings.AppearanceMotion
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Binds setAppearanceMotion to this view model as a one-argument Unit callback, so the Job it
 * returns is discarded.
 */
private class SetAppearanceMotionRef(viewModel: SettingsViewModel) :
    AdaptedFunctionReference(
        1,
        viewModel,
        SettingsViewModel::class.java,
        "setAppearanceMotion",
        "setAppearanceMotion(Lapp/zendanix/settings/AppearanceMotion;)Lkotlinx/coroutines/Job;",
        8,
    ),
    Function1<AppearanceMotion, Unit> {
    override fun invoke(p1: AppearanceMotion) {
        (receiver as SettingsViewModel).setAppearanceMotion(p1)
    }
}
