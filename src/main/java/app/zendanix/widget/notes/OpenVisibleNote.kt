/*
 * Click callback object that forwards its stored note to onOpen on invoke.
 */
package app.zendanix.widget.notes

internal class OpenVisibleNote(
    private val onOpen: (StickyNote) -> Unit,
    private val note: StickyNote,
) : () -> Unit {
    override fun invoke() = onOpen(note)
}
