package app.zendanix.widget.todo

import kotlinx.serialization.Serializable

/**
 * A single to-do item shown by the widget.
 *
 * @property id identifier of the task.
 * @property text the task label.
 * @property done whether the task is checked off.
 * @property archived whether the task is archived.
 * @property starred whether the task is starred.
 * @property createdAt creation time of the task.
 */
@Serializable
data class TodoTask(
  val id: String,
  val text: String,
  val done: Boolean = false,
  val archived: Boolean = false,
  val starred: Boolean = false,
  val createdAt: Long,
  /**
   * The named list this task belongs to. Defaults to the main list.
   */
  val listId: String = "main",
  /**
   * Priority: one of [PRIORITY_LOW], [PRIORITY_NORMAL] (default) or
   * [PRIORITY_HIGH], stored as a single-letter code.
   */
  val priority: String = PRIORITY_NORMAL,
  /**
   * Due day of the task, or `0` when no due date is set.
   */
  val dueDay: Long = 0L
) {
  companion object {
    /** Priority codes. */
    const val PRIORITY_LOW = "L"
    /**
     * Renaming these letters makes stored tasks' old codes come back as normal through sanitized.
     */
    const val PRIORITY_NORMAL = "N"
    const val PRIORITY_HIGH = "H"

    /** Clamp an arbitrary persisted value to a known priority code. */
    fun sanitized(priority: String): String = when (priority) {
      // Matching is exact, so a lowercase or empty code falls back to normal.
      PRIORITY_LOW, PRIORITY_NORMAL, PRIORITY_HIGH -> priority
      else -> PRIORITY_NORMAL
    }

    /** The next priority in the cycle: high -> normal, low -> high, anything else -> low. */
    fun cycled(priority: String): String = when (priority) {
      // From normal, three steps return to the start: N -> L -> H -> N. An unknown code also steps
      // to low, like normal.
      PRIORITY_HIGH -> PRIORITY_NORMAL
      PRIORITY_LOW -> PRIORITY_HIGH
      else -> PRIORITY_LOW
    }
  }
}
