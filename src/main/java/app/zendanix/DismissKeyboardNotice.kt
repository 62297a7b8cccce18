package app.zendanix

import kotlinx.coroutines.delay

/**
 * Suspends for 4.5 s first, so cancelling the calling coroutine during the delay leaves the notice
 * up.
 */
internal suspend fun dismissKeyboardNotice(
    externalKeyboardViewModel: ExternalKeyboardViewModel,
) {
    // Auto-dismiss the notice after a short delay.
    delay(4_500)
    externalKeyboardViewModel.dismissNotice()
}
