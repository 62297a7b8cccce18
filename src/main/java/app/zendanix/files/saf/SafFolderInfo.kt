package app.zendanix.files.saf

/** An Android folder the user added: its tree [uri], its [label] and whether it can be reached. */
data class SafFolderInfo(val uri: String, val label: String, val state: SafFolderState)
