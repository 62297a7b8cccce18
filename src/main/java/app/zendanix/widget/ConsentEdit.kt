package app.zendanix.widget

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Edit for a preferences store. A missing entry starts from an empty set, and repeat consents to
 * the same key are stored once.
 */
private class ConsentEdit(
    private val viewModel: HomeApplicationViewModel,
    private val prompt: HomeApplicationViewModel.PluginConsentPrompt
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(store: MutablePreferences) {
        // Record consent for this plugin id and version alongside earlier consents.
        store[consentedKey] =
            (store[consentedKey] ?: emptySet()) + viewModel.consentKey(prompt.entry.id, prompt.entry.version)
    }
}
