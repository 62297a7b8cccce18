package app.zendanix.keyboard

/** Kind of key sound; [rate] is the playback rate used for it. */
enum class SoundKind(val rate: Float) {
    /** Ordinary keys. */
    LETTER(1f),

    /** Modifier keys (a notch higher). */
    MODIFIER(1.12f),

    /** Delete — a lower, heavier thud. */
    DELETE(0.88f),

    /** Space — lower again. */
    SPACE(0.80f),

    /** Enter — the lowest. */
    ENTER(0.72f),
}
