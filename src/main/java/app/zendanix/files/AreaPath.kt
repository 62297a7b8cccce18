package app.zendanix.files

/** An absolute, normalised path inside an area ("/", "/root", ...); made by [PathSafety]. */
data class AreaPath(val value: String) {
    /** The last segment, or "/" for the area's root. */
    val name: String get() = if (value == "/") "/" else value.substringAfterLast('/')

    /** The parent folder, or null at the area's root. */
    val parent: AreaPath? get() =
        if (value == "/") null else AreaPath(value.substringBeforeLast('/').ifEmpty { "/" })
}
