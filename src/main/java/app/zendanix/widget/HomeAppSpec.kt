package app.zendanix.widget

/** Immutable metadata describing a home application. */
data class HomeAppSpec(
    val id: String,
    val name: String,
    val description: String,
)
