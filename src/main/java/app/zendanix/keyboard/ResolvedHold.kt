package app.zendanix.keyboard

/** What a long-press resolves into: the action it arms and its label. */
data class ResolvedHold(val action: KeyAction, val popupTitle: String)
