/*
 * Lists the key-sound voices, each with a short label and a one-line description.
 */
package app.zendanix.keyboard

/** Distinct key-sound voices. */
enum class SoundStyle(val label: String, val blurb: String) {
    CLICK("Click", "A crisp, high tap"),
    SOFT("Soft", "A round, muted pop"),
    THOCK("Thock", "A deep, typewriter-style knock"),
}
