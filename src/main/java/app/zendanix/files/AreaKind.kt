package app.zendanix.files

/** What backs a storage area: the guest Linux rootfs, the Android shelf, or a picked Android folder. Stored by name. */
enum class AreaKind { GUEST_LINUX, ANDROID_SHELF, ANDROID_DOCUMENT_TREE }
