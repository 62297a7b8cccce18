package app.zendanix.widget.storage

import app.zendanix.runtime.RuntimeStorage

/** Facts about the Linux runtime. */
data class RuntimeFacts(
    val present: Boolean,
    /** Size in bytes; null when not measured. */
    val bytes: Long?,
    val fileCount: Int?,
    val truncated: Boolean,
) {
    companion object {
        /** Measures [storage]'s runtime folder on the calling thread. */
        fun collect(storage: RuntimeStorage): RuntimeFacts {
            val runtime = CategoryScan.size(storage.runtimeDir)
            return RuntimeFacts(storage.isInstalled, runtime.bytes, runtime.fileCount, runtime.truncated)
        }
    }
}
