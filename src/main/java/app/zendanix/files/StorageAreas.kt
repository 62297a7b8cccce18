package app.zendanix.files

import android.content.Context
import app.zendanix.files.saf.AndroidDocumentArea
import app.zendanix.runtime.RuntimeManager

/** Makes the areas the explorer browses. */
object StorageAreas {
    val GUEST_ID = AreaId(AreaKind.GUEST_LINUX, "default")

    /** The guest Linux rootfs as an area, or null while it is not installed. */
    fun guest(context: Context): StorageArea? {
        val rootfs = RuntimeManager.storage(context).rootfsDir
        if (!rootfs.isDirectory) return null
        return LocalStorageArea(rootfs, GUEST_ID, "Linux")
    }

    /** An Android folder picked with the document-tree picker; [onRevoked] runs when its grant is gone. */
    fun safTree(context: Context, uriString: String, displayName: String?, onRevoked: () -> Unit): StorageArea =
        AndroidDocumentArea(context, uriString, displayName, onRevoked)
}
