/*
 * LocationListener that forwards the first fix it receives to OneShotLocation.finish, together
 * with the shared thread, handler, finished flag and fallback. It passes itself so finish can
 * unregister it. Provider and status callbacks do nothing; only a location change can end the
 * request.
 */
package app.diagnostics

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.atomic.AtomicBoolean

class OneShotLocationListener internal constructor(
    private val manager: LocationManager,
    private val thread: HandlerThread,
    private val handler: Handler,
    private val finished: AtomicBoolean,
    private val location: Location?,
    private val function: (Map<String, Any?>?) -> Unit
) : LocationListener {
    override fun onLocationChanged(newLocation: Location) {
        OneShotLocation.finish(manager, thread, handler, finished, newLocation, location, function, this)
    }

    override fun onProviderDisabled(provider: String) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }
}
