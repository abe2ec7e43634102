package app.diagnostics

/**
 * An entry of the floating menu.
 */
private data class MenuItem(
  val key: String,
  val icon: String,
  val label: String,
  val tint: String,
  val dividerBefore: Boolean,
)
