package expo.modules.fakegpsengine

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** The mock-location engine. */
class NavigationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile var isNavigating = false
    }
}
