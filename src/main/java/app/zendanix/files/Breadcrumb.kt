package app.zendanix.files

/** One step of the location row: its [name], the [path] it opens, and whether it is the folder shown. */
data class Breadcrumb(val name: String, val path: AreaPath, val isCurrent: Boolean)
