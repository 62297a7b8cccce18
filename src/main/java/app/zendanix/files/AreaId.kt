package app.zendanix.files

/** One storage area: its [kind] and a [key] within the kind ("default" is the guest). */
data class AreaId(val kind: AreaKind, val key: String)
