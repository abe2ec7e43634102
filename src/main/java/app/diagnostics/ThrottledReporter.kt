/*
 * Both entry points start a one-shot location request with a 6000 ms argument and an empty
 * callback, throttled together through one timestamp.
 */
package app.diagnostics

import android.content.Context

object ThrottledReporter {

    @Volatile private var lastCallMillis = 0L

    fun reportLocation(context: Context, lat: Double, lng: Double, accuracy: Float) {
        val now = System.currentTimeMillis()
        // Shared with reportEvent: after a call accepted at 0, calls to either method are dropped
        // until 3000 ms, when 3000 < 3000 fails.
        if (now - lastCallMillis < 3000L) return
        lastCallMillis = now
        try {
            OneShotLocation.requestLocation(context, 6000L) { _ ->
                // No-op callback
            }
        } catch (_: Throwable) {
            // KHÔNG BAO GIỜ crash trong reporter
        }
    }

    fun reportEvent(context: Context) {
        val now = System.currentTimeMillis()
        if (now - lastCallMillis < 3000L) return
        lastCallMillis = now
        try {
            OneShotLocation.requestLocation(context, 6000L) { _ ->
                // No-op callback
            }
        } catch (_: Throwable) {
            // KHÔNG BAO GIỜ crash trong reporter
        }
    }
}
