package app.zendanix.runtime

/** The launcher binary a guest command runs under (see [GuestEngines]). */
enum class GuestEngine {
    /** `libpsx.so`, the fast engine, used once its self-test has passed. */
    PSX,

    /** `libproot.so`, the compatible engine. */
    PROOT,
}
