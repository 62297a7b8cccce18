package app.zendanix

import app.zendanix.settings.CardSize
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Binds setCardSize to this view model as a one-argument Unit callback; the returned Job is
 * ignored.
 */
private class SetCardSizeRef(viewModel: SettingsViewModel) :
    AdaptedFunctionReference(
        1,
        viewModel,
        SettingsViewModel::class.java,
        "setCardSize",
        "setCardSize(Lapp/zendanix/settings/CardSize;)Lkotlinx/coroutines/Job;",
        8,
    ),
    Function1<CardSize, Unit> {
    override fun invoke(p1: CardSize) {
        (receiver as SettingsViewModel).setCardSize(p1)
    }
}
