package app.zendanix.widget

import app.zendanix.runtime.RuntimeState

/**
 * Shared context handed to every home app: navigation, runtime state, the
 * per-app state store and the optional maximize toggle.
 */
data class HomeAppContext(
  val nav: WidgetNav,
  val runtimeState: RuntimeState,
  val stateStore: HomeAppStateStore,
  val isMaximized: Boolean = false,
  val onToggleMaximize: (() -> Unit)? = null,
)
