/*
 * Immutable value holder with four string fields: id, label, role and title.
 */
package app.diagnostics

internal data class PlanPoint(
    val id: String,
    val label: String,
    val role: String,
    val title: String
)
