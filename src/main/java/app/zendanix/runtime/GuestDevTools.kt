package app.zendanix.runtime

import java.io.File

/**
 * The guest's `/dev` pieces that bound host `/dev` lacks on Android: the `/dev/shm` folder and the
 * `/dev/fd`, `stdin`, `stdout`, `stderr` links. [prepare] puts a writable shm folder under the
 * rootfs and returns the binds that map it.
 */
object GuestDevTools {
    data class Result(
        val binds: List<String>,
        /** Why a piece is missing, or null when all are in place. */
        val problem: String? = null,
    )

    fun prepare(rootfsDir: File): Result {
        val shm = File(rootfsDir, "tmp/.zendanix-shm")
        if (!shm.isDirectory && !shm.mkdirs()) {
            return Result(emptyList(), "could not make ${shm.absolutePath}")
        }
        shm.setWritable(true, false)
        return Result(
            listOf(
                "${shm.absolutePath}:/dev/shm",
                "/proc/self/fd:/dev/fd",
                "/proc/self/fd/0:/dev/stdin",
                "/proc/self/fd/1:/dev/stdout",
                "/proc/self/fd/2:/dev/stderr",
            ),
        )
    }
}
