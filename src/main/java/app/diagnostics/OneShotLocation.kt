/*
 * Gets a single location fix and hands it to a callback as a map of lat, lng and accuracy, or as
 * null. requestLocation checks for a LocationManager and permissions and reads a last-known
 * fallback. It then registers one OneShotLocationListener per enabled provider on a dedicated
 * HandlerThread and posts a timeout on that same thread. Either a fix through the listener or the
 * timeout calls finish. The shared AtomicBoolean lets only the first caller tear down and report.
 */
package app.diagnostics

import androidx.core.content.ContextCompat
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.atomic.AtomicBoolean

object OneShotLocation {

    // Runs at most once per request: stops updates, shuts down the worker thread and reports the result.
    internal fun finish(
        manager: LocationManager,
        thread: HandlerThread,
        handler: Handler,
        finished: AtomicBoolean,
        location: Location?,
        fallback: Location?,
        function: (Map<String, Any?>?) -> Unit,
        listener: LocationListener
    ) {
        // The first of the listener's fix and the timeout wins; any later call, such as a second
        // provider's fix, returns here without calling the callback again.
        if (!finished.compareAndSet(false, true)) {
            return
        }
        try {
            // Exceptions from unregistering are swallowed so the thread cleanup and the callback
            // still run.
            manager.removeUpdates(listener)
        } catch (e: Exception) {
        }
        // Clearing pending messages drops the timeout when a fix arrives first; quitSafely then
        // stops the looper after messages that are already due.
        handler.removeCallbacksAndMessages(null)
        thread.quitSafely()
        // The timeout path passes null as location, so it falls back to the last known fix.
        val result = location ?: fallback
        function(result?.let { toMap(it) })
    }

    private fun toMap(location: Location): Map<String, Any?> {
        return mapOf(
            "lat" to location.latitude,
            "lng" to location.longitude,
            "accuracy" to if (location.hasAccuracy()) location.accuracy.toDouble() else null
        )
    }

    // Delivers the first fresh fix within the timeout, otherwise the last known location (or null).
    fun requestLocation(context: Context, timeoutMs: Long, callback: (Map<String, Any?>?) -> Unit) {
        try {
            val manager = context.getSystemService("location") as? LocationManager
            if (manager == null) {
                callback(null)
                return
            }
            // Continues if either permission is granted. If neither is, the result is null.
            val fine = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION")
            val coarse = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION")
            if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
                callback(null)
                return
            }
            // The first non-null last-known location is used, checked in the order gps, network,
            // passive.
            val lastKnown = manager.getLastKnownLocation("gps")
                ?: manager.getLastKnownLocation("network")
                ?: manager.getLastKnownLocation("passive")
            val providers = listOf("gps", "network").filter { provider ->
                try {
                    manager.isProviderEnabled(provider)
                } catch (e: Exception) {
                    false
                }
            }
            // With no enabled provider, no thread is started and the fallback (or null) is
            // reported at once.
            if (providers.isEmpty()) {
                callback(lastKnown?.let { toMap(it) })
                return
            }
            val thread = HandlerThread("oneshot-location")
            thread.start()
            val handler = Handler(thread.looper)
            val finished = AtomicBoolean(false)
            val listener = OneShotLocationListener(manager, thread, handler, finished, lastKnown, callback)
            for (provider in providers) {
                try {
                    val looper = thread.looper
                    // Zero minimum time and distance ask for updates as soon as available; a
                    // provider that throws here is skipped, leaving the timeout to finish.
                    manager.requestLocationUpdates(provider, 0L, 0.0f, listener, looper)
                } catch (e: Exception) {
                }
            }
            handler.postDelayed({
                finish(manager, thread, handler, finished, null, lastKnown, callback, listener)
            }, timeoutMs)
        } catch (e: Throwable) {
            // A throwable anywhere during setup is reported as null.
            callback(null)
        }
    }
}
