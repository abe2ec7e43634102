/*
 * Exposes the notification drawable's resource id through one read-only getter.
 */
package app.diagnostics

object IconResources {
    val notificationIcon: Int get() = R.drawable.ic_notification
}
