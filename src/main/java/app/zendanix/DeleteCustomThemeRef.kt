package app.zendanix

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Unlike SelectCustomThemeRef, the argument is a non-null String; the Job from deleteCustomTheme
 * is dropped.
 */
private class DeleteCustomThemeRef(viewModel: SettingsViewModel) :
    AdaptedFunctionReference(
        1,
        viewModel,
        SettingsViewModel::class.java,
        "deleteCustomTheme",
        "deleteCustomTheme(Ljava/lang/String;)Lkotlinx/coroutines/Job;",
        8,
    ),
    Function1<String, Unit> {
    override fun invoke(p1: String) {
        (receiver as SettingsViewModel).deleteCustomTheme(p1)
    }
}
