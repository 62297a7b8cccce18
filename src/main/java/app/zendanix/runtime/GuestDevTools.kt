package app.zendanix.runtime

/**
 * The guest's `/dev` pieces that bound host `/dev` lacks on Android: the `/dev/shm` folder and the
 * `/dev/fd`, `stdin`, `stdout`, `stderr` links. [Result] holds the binds that map them.
 */
object GuestDevTools {
    data class Result(
        val binds: List<String>,
        /** Why a piece is missing, or null when all are in place. */
        val problem: String? = null,
    )
}
