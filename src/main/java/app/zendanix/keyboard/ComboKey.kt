package app.zendanix.keyboard

/** A named key combo: its [label] and the [keyCode] it sends. */
data class ComboKey(
    val name: String,
    val label: String,
    val keyCode: Int,
)
