package app.zendanix.keyboard

/** The main vs symbol page of the keyboard. */
enum class KeyboardPage { ALPHA, SYMBOL }
