package app.zendanix.files

/**
 * Checks paths and names before they reach an area: a path must be absolute, without NUL and
 * without "." or ".." steps, so nothing leads outside the area's root.
 */
object PathSafety {
    /** The normalised [AreaPath] for [raw], or null when it is relative, holds NUL or a "."/".." step. */
    fun validatePath(raw: String): AreaPath? {
        if (!raw.startsWith("/") || raw.contains('\u0000')) return null
        val parts = raw.split('/').filter { it.isNotEmpty() }
        if (parts.any { it == "." || it == ".." }) return null
        return AreaPath("/" + parts.joinToString("/"))
    }

    /** Why [name] can't be an entry name, or null when it can. */
    fun nameProblem(name: String): String? = when {
        name.isBlank() -> "Enter a name."
        name == "." || name == ".." -> "\"$name\" is not a valid name."
        name.contains('/') || name.contains('\u0000') -> "A name can't contain \"/\"."
        name.length > 255 -> "The name is too long."
        else -> null
    }
}
