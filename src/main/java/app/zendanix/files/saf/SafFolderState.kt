package app.zendanix.files.saf

/** Whether an Android folder can be reached: [REVOKED] once its grant is gone. */
enum class SafFolderState { AVAILABLE, REVOKED }
