package app.zendanix.runtime

import java.io.File

/**
 * Binds that make the host's `/sys` (bound into every session) safe for the guest's Debian:
 * SELinux's `/sys/fs/selinux` is covered by an empty folder, so dpkg and friends do not try to
 * label files under Android's policy. [prepare] makes the folders under `<runtime>/compat` and
 * returns the bind specs (`host:guest`) a session passes to
 * [RuntimeProcessLauncher.buildSessionSpec].
 */
object GuestSysDataCompat {
    data class Result(
        /** Bind specs `host:guest`, one for each cover that is in place. */
        val binds: List<String>,
        /** Covers that could not be made, with the reason. */
        val problems: List<String> = emptyList(),
    )

    private val COVERS = listOf("/sys/fs/selinux")

    fun prepare(storage: RuntimeStorage): Result {
        val binds = mutableListOf<String>()
        val problems = mutableListOf<String>()
        for (guestPath in COVERS) {
            val dir = File(storage.runtimeDir, "compat/" + guestPath.trimStart('/').replace('/', '_'))
            if (dir.isDirectory || dir.mkdirs()) {
                binds += "${dir.absolutePath}:$guestPath"
            } else {
                problems += "$guestPath: could not make ${dir.absolutePath}"
            }
        }
        return Result(binds, problems)
    }
}
