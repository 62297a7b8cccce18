/*
 * Stats one fixed path in a storage area and returns the entry, or null, as stat gives it.
 */
package app.zendanix

import app.zendanix.files.AreaPath
import app.zendanix.files.FsEntry
import app.zendanix.files.StorageArea

class ExistingEntryLookup(private val area: StorageArea, private val target: AreaPath) {
    suspend operator fun invoke(): FsEntry? = area.stat(target)
}
