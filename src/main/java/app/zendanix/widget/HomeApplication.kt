package app.zendanix.widget

import androidx.compose.runtime.Composable

/**
 * Base class for home applications. Each application supplies its own identity and
 * Compose surface.
 */
abstract class HomeApplication {
    /**
     * This is an abstract property, so a subclass may return a stored value or compute one on each
     * access.
     */
    abstract val spec: HomeAppSpec

    /** Renders the application body for the given context. */
    @Composable
    abstract fun Content(context: HomeAppContext)
}
