/*
 * Persistence contract for loading and saving a GuardState snapshot.
 */
package app.zendanix.widget.external

interface GuardStorage {
    fun load(): GuardState

    fun save(state: GuardState, sync: Boolean)
}
