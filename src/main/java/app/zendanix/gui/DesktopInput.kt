package app.zendanix.gui

/**
 * Translates one Android key event into guest evdev key events. On press, held ctrl
 * and alt go down before the key; on release, the key comes up before alt and ctrl.
 *
 * Returns empty when [androidKeyCode] has no known mapping.
 */
fun chord(
    androidKeyCode: Int,
    pressed: Boolean,
    ctrl: Boolean,
    alt: Boolean,
): List<GuestKey> {
    val code = DesktopKeyMap.evdev(androidKeyCode) ?: return emptyList()
    // A modifier key is forwarded on its own.
    if (DesktopKeyMap.isModifier(androidKeyCode)) return listOf(GuestKey(code, pressed))
    // 29 and 56 are the evdev codes of left ctrl and left alt.
    return buildList {
        if (pressed) {
            if (ctrl) add(GuestKey(29, true))
            if (alt) add(GuestKey(56, true))
            add(GuestKey(code, true))
        } else {
            add(GuestKey(code, false))
            if (alt) add(GuestKey(56, false))
            if (ctrl) add(GuestKey(29, false))
        }
    }
}
