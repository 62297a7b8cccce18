package app.zendanix

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Accepts null and forwards it unchanged to selectCustomTheme; the Job that call returns is
 * dropped.
 */
private class SelectCustomThemeRef(viewModel: SettingsViewModel) :
    AdaptedFunctionReference(
        1,
        viewModel,
        SettingsViewModel::class.java,
        "selectCustomTheme",
        "selectCustomTheme(Ljava/lang/String;)Lkotlinx/coroutines/Job;",
        8,
    ),
    Function1<String?, Unit> {
    override fun invoke(p1: String?) {
        (receiver as SettingsViewModel).selectCustomTheme(p1)
    }
}
