/*
 * Runs mock location as a foreground service. onStartCommand parses the action's JSON into the
 * mode fields, registers the two test providers once per instance, and calls tick at once. tick
 * then reposts itself every second on the main looper until fail, onDestroy or a failed push ends
 * the chain. Static mode moves its point by the HUD joystick. Navigate and replay interpolate
 * along a track keyed by distance or time. HUD callbacks change speed, layout and stored HUD
 * preferences.
 */
package expo.modules.fakegpsengine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager

import app.diagnostics.NavEventBus
import core.R

import org.json.JSONObject

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Giả lập vị trí (foreground service): mỗi giây đặt vị trí cho test provider `gps` và `network`.
 *
 *  - static: giữ một điểm (joystick trên HUD dời điểm này)
 *  - navigate: chạy theo các điểm lộ trình với speedKmh
 *  - replay: phát lại bản ghi của {@link RecordingStore} theo đúng thời gian đã ghi
 *
 * navigate/replay phát navTick rồi navComplete, sau đó giữ điểm cuối. Dữ liệu sai hoặc vị trí giả
 * bị từ chối → navError rồi dừng. Trong lúc chạy, {@link SpeedHudView} nổi trên màn hình.
 * Dừng bằng stopService (CommandDispatcher) hoặc nút dừng trên HUD.
 */
class NavigationService : Service(), SpeedHudView.HudListener {

    companion object {
        const val EXTRA_DATA = "data"
        /**
         * Every tick pushes the same location to both providers.
         */
        private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

        /** True while navigate or replay runs. */
        @Volatile var isNavigating = false
    }

    /**
     * Ticks are posted on the main looper, so tick and onStartCommand never run at the same time.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val tickRunnable = Runnable { tick() }
    private var locationManager: LocationManager? = null
    private var hud: SpeedHudView? = null

    private var mode = ""
    private var lat = 0.0
    private var lng = 0.0
    /**
     * Only static mode sets accuracy from its data. The other modes keep the last value.
     */
    private var accuracy = 10f
    private var heading = 0f
    /**
     * Kept across restarts of the service. Navigate overrides it with its data, and the HUD speed
     * control changes it.
     */
    private var speedKmh = 30.0
    private var joyX = 0f
    private var joyY = 0f
    // navigate/replay: {lat, lng, key, speedKmh}; key = mét dọc lộ trình (navigate) hoặc ms từ mẫu đầu (replay).
    private var track: List<DoubleArray> = emptyList()
    /**
     * Position along the track, in the track's key units: metres for navigate, milliseconds for
     * replay.
     */
    private var at = 0.0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * Each start command replaces the current run. It cancels the pending tick and clears
     * isNavigating before the new data is parsed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground comes first: the service was started with startForegroundService.
        startForegroundNotification()
        showHud()
        handler.removeCallbacks(tickRunnable)
        isNavigating = false
        // Malformed JSON becomes null data, so each branch below reports its own error instead of
        // throwing.
        val data = try { intent?.getStringExtra(EXTRA_DATA)?.let { JSONObject(it) } } catch (_: Exception) { null }
        when (intent?.action) {
            "static" -> {
                // optDouble gives NaN for a missing key, and null data also gives NaN, so both
                // cases reach fail.
                lat = data?.optDouble("lat") ?: Double.NaN
                lng = data?.optDouble("lng") ?: Double.NaN
                if (lat.isNaN() || lng.isNaN()) return fail("Thiếu vị trí cố định")
                // The !! cannot throw here, because null data already returned through the NaN
                // check.
                accuracy = data!!.optDouble("accuracyMeters", 10.0).toFloat()
                joyX = 0f; joyY = 0f
                mode = "static"
            }
            "navigate" -> {
                val pts = data?.optJSONArray("points")
                val list = ArrayList<DoubleArray>()
                for (i in 0 until (pts?.length() ?: 0)) {
                    val p = pts!!.optJSONObject(i) ?: continue
                    val la = p.optDouble("lat"); val ln = p.optDouble("lng")
                    if (la.isNaN() || ln.isNaN()) continue
                    // The key is the cumulative distance. For example, points 100 m and then 50 m
                    // apart get keys 0, 100 and 150. Points without valid coordinates are skipped,
                    // not counted.
                    val key = list.lastOrNull()?.let { it[2] + distance(it[0], it[1], la, ln)[0] } ?: 0.0
                    // The speed slot stays 0 for navigate, because tick uses speedKmh in that
                    // mode.
                    list.add(doubleArrayOf(la, ln, key, 0.0))
                }
                // Interpolation needs at least two valid points.
                if (list.size < 2) return fail("Thiếu điểm lộ trình")
                // The floor of 1 km/h keeps the ETA division and the per-tick step non-zero.
                speedKmh = data!!.optDouble("speedKmh", speedKmh).coerceAtLeast(1.0)
                hud?.setSpeed(speedKmh.roundToInt())
                startTrack("navigate", list)
            }
            "replay" -> {
                val samples = RecordingStore.loadSamples(this, data?.optString("recordingId").orEmpty())
                if (samples.isNullOrEmpty()) return fail("Không tìm thấy bản ghi")
                // Keys are made relative to the first sample. For example, samples at 1000, 2000
                // and 3500 ms give keys 0, 1000 and 2500. The speed slot converts m/s to km/h.
                val t0 = samples[0].timeMs
                startTrack("replay", samples.map {
                    doubleArrayOf(it.lat, it.lng, (it.timeMs - t0).toDouble(), it.speed * 3.6)
                })
            }
            else -> return fail("Lệnh không hợp lệ")
        }
        // Providers are set up only once per instance. If setup fails, fail has already stopped
        // the service.
        if (locationManager == null && !setUpProviders()) return START_NOT_STICKY
        // Ticking right away publishes the first location without waiting a second.
        tick()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tickRunnable)
        isNavigating = false
        // Removes the overlay, and ignores errors if it was never attached.
        hud?.let { v -> try { windowManager.removeView(v) } catch (_: Exception) {} }
        hud = null
        // Bỏ test provider để vị trí thật quay lại.
        locationManager?.let { lm -> PROVIDERS.forEach { p -> try { lm.removeTestProvider(p) } catch (_: Exception) {} } }
        locationManager = null
        super.onDestroy()
    }

    private fun startTrack(m: String, points: List<DoubleArray>) {
        track = points; at = 0.0; mode = m
        lat = points[0][0]; lng = points[0][1]
        isNavigating = true
    }

    // Một nhịp mỗi giây: tính vị trí theo chế độ, đặt cho test provider, báo HUD và JS.
    private fun tick() {
        if (mode == "static") {
            // The joystick magnitude scales the shown speed. For example, hypot(0.6, 0.8) = 1
            // gives the full speedKmh.
            val kmh = speedKmh * hypot(joyX, joyY)
            if (kmh > 0) {
                // Joystick: x sang đông, y (màn hình, hướng xuống) sang nam; đi được kmh/3.6 m trong 1 s.
                val m = speedKmh / 3.6
                // atan2(x, -y) turns screen axes into a compass bearing. Up (0, -1) gives 0° and
                // right (1, 0) gives 90°, and adding 360 then taking modulo keeps the result in 0
                // to 360.
                heading = ((Math.toDegrees(atan2(joyX, -joyY).toDouble()) + 360) % 360).toFloat()
                lat -= joyY * m / 111_320.0
                // Dividing by cos(lat) widens the step in degrees away from the equator, so the
                // eastward move stays the same in metres. The lat used here is the one already
                // updated.
                lng += joyX * m / (111_320.0 * cos(Math.toRadians(lat)))
            }
            // A failed push has already stopped the service through fail, or there is no manager,
            // so the tick is not reposted.
            if (!push(kmh)) return
            hud?.updateLive(kmh.toFloat(), heading)
        } else {
            val end = track.last()[2]
            // Clamping lets the last step overshoot and still land exactly on the end point.
            at = at.coerceAtMost(end)
            // Picks the first point whose key reaches at. For example, with keys 0, 100 and 150
            // and at = 120, i = 2, a is point 1 and f = 20 / 50 = 0.4. A one-point track gives i =
            // 0, so a and b are the same point.
            val i = (1 until track.size).firstOrNull { track[it][2] >= at } ?: track.lastIndex
            val a = track[(i - 1).coerceAtLeast(0)]
            val b = track[i]
            // Equal keys, from duplicate points or samples with the same time, give f = 1, so the
            // position jumps to b instead of dividing by zero.
            val f = if (b[2] > a[2]) (at - a[2]) / (b[2] - a[2]) else 1.0
            lat = a[0] + (b[0] - a[0]) * f
            lng = a[1] + (b[1] - a[1]) * f
            // Heading is kept unchanged when a and b are the same point, which only happens on a
            // one-point track.
            if (a !== b) heading = distance(a[0], a[1], b[0], b[1])[1].toFloat()
            // Replay shows the recorded speed at the start of the current segment.
            val kmh = if (mode == "navigate") speedKmh else a[3]
            if (!push(kmh)) return
            hud?.updateLive(kmh.toFloat(), heading)
            // left is metres for navigate and milliseconds for replay. For example, 150 m left at
            // 36 km/h gives an ETA of 15 s, and 2500 ms left gives 2.5 s.
            val left = end - at
            emit("navTick", mapOf(
                "lat" to lat, "lng" to lng, "speedKmh" to kmh,
                "etaSeconds" to if (mode == "navigate") left / (speedKmh / 3.6) else left / 1000.0,
                "progress" to if (end > 0) at / end else 1.0))
            // Reached only once at has been clamped to the end. A one-point replay has end = 0, so
            // it completes on its first tick with progress 1.0.
            if (left <= 0) {
                // Hết lộ trình: báo xong rồi giữ điểm cuối như static.
                mode = "static"; joyX = 0f; joyY = 0f
                isNavigating = false
                emit("navComplete", emptyMap())
            } else at += if (mode == "navigate") speedKmh / 3.6 else 1000.0
        }
        // The next tick is posted only after a successful push.
        handler.postDelayed(tickRunnable, 1000)
    }

    private fun setUpProviders(): Boolean {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            for (p in PROVIDERS) {
                // Removing first clears a provider left over from an earlier run, so the add below
                // does not fail on a name that is already registered.
                try { lm.removeTestProvider(p) } catch (_: Exception) {}
                @Suppress("DEPRECATION")
                lm.addTestProvider(p, false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE)
                lm.setTestProviderEnabled(p, true)
            }
            // Stored only after both providers are ready. onStartCommand checks this field to skip
            // setup on later commands.
            locationManager = lm
            true
        } catch (e: SecurityException) { fail("Vị trí giả bị từ chối: ${e.message}"); false }
        catch (e: IllegalArgumentException) { fail("Vị trí giả bị từ chối: ${e.message}"); false }
    }

    private fun push(kmh: Double): Boolean {
        // With no manager, it returns false without reporting an error.
        val lm = locationManager ?: return false
        return try {
            for (p in PROVIDERS) {
                lm.setTestProviderLocation(p, Location(p).also {
                    it.latitude = lat; it.longitude = lng; it.accuracy = accuracy
                    it.speed = (kmh / 3.6).toFloat(); it.bearing = heading
                    // Both time and elapsed realtime are set, because the platform rejects an
                    // incomplete location for a test provider.
                    it.time = System.currentTimeMillis(); it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
            }
            true
        } catch (e: SecurityException) { fail("Vị trí giả bị từ chối: ${e.message}"); false }
        catch (e: IllegalArgumentException) { fail("Vị trí giả bị từ chối: ${e.message}"); false }
    }

    /**
     * Returns START_NOT_STICKY, so onStartCommand can return fail(...) directly. Clearing mode and
     * removing the pending tick stops any further ticks before stopSelf.
     */
    private fun fail(message: String): Int {
        handler.removeCallbacks(tickRunnable)
        mode = ""
        isNavigating = false
        emit("navError", mapOf("message" to message))
        stopSelf()
        return START_NOT_STICKY
    }

    private fun emit(name: String, data: Map<String, Any?>) {
        // Exceptions from the listener are swallowed, so an error on the JS side cannot end the
        // tick chain.
        try { NavEventBus.listener?.invoke(name, data) } catch (_: Exception) {}
    }

    /** [0] = distance in metres, [1] = initial bearing in degrees. */
    private fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): DoubleArray {
        val r = FloatArray(2)
        // With a results array of length 2, the platform fills in the distance and the initial
        // bearing.
        Location.distanceBetween(lat1, lng1, lat2, lng2, r)
        return doubleArrayOf(r[0].toDouble(), r[1].toDouble())
    }

    // ---- HUD nổi (SpeedHudView) ----

    private val hudPrefs get() = getSharedPreferences("fakegps_hud", Context.MODE_PRIVATE)
    private val windowManager get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

    private fun showHud() {
        // The HUD is added at most once per instance. Without overlay permission, the service runs
        // with no HUD.
        if (hud != null || !Settings.canDrawOverlays(this)) return
        val view = SpeedHudView(this)
        val prefs = hudPrefs
        // Restores the saved scale, opacity and collapsed state, with defaults of 1, 0.96 and
        // false.
        view.update(prefs.getFloat("scale", 1f), prefs.getFloat("opacity", 0.96f), prefs.getBoolean("collapsed", false))
        view.setSpeed(speedKmh.roundToInt())
        view.listener = this
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE
        // FLAG_NOT_FOCUSABLE lets key input go to the app underneath. Top-start gravity makes x
        // and y offsets count from the top-left corner, which onMove adjusts.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START }
        // hud is set only when the view was really attached, so onDestroy and onMove act only on
        // an attached view.
        try { windowManager.addView(view, params); hud = view } catch (_: Exception) {}
    }

    /**
     * Takes effect on the next tick in static and navigate modes. Replay keeps using its recorded
     * speeds.
     */
    override fun onSpeedChanged(value: Int) { speedKmh = value.toDouble() }

    override fun onScaleChanged(value: Float) { hudPrefs.edit().putFloat("scale", value).apply() }

    override fun onOpacityChanged(value: Float) { hudPrefs.edit().putFloat("opacity", value).apply() }

    override fun onCollapsedChanged(value: Boolean) { hudPrefs.edit().putBoolean("collapsed", value).apply() }

    /** Dời điểm static theo hướng joystick (mỗi nhịp) và ghi chế độ JOYSTICK của người dùng cho lịch. */
    override fun onJoystick(dx: Float, dy: Float) {
        // The joystick only acts in static mode, including after a track has completed.
        if (mode != "static") return
        joyX = dx; joyY = dy
        // Releasing the stick, at (0, 0), stops motion without writing the mode preference.
        if (dx == 0f && dy == 0f) return
        // Writes the same keys as the module's setUserMode, with JOYSTICK as the mode. apply
        // writes asynchronously.
        getSharedPreferences("${packageName}_ui_prefs", Context.MODE_PRIVATE).edit()
            .putString("fakegps_mode", "JOYSTICK")
            .putLong("fakegps_mode_ts", System.currentTimeMillis())
            .putString("fakegps_mode_src", "USER")
            .apply()
    }

    override fun onMove(dx: Int, dy: Int) {
        val v = hud ?: return
        val p = v.layoutParams as? WindowManager.LayoutParams ?: return
        // Offsets accumulate on the view's current params, so each drag delta moves the HUD from
        // where it is now.
        p.x += dx; p.y += dy
        try { windowManager.updateViewLayout(v, p) } catch (_: Exception) {}
    }

    /**
     * Stopping from the HUD goes through onDestroy, which removes the overlay and the test
     * providers.
     */
    override fun onStop() { stopSelf() }

    // ---- Thông báo foreground ----

    @Suppress("DEPRECATION")
    private fun startForegroundNotification() {
        val notif = buildNotification()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The fixed id keeps restarts on one notification. On Q and later the location
                // service type is declared, and if that throws, a second attempt is made without a
                // type and any error from it is ignored.
                startForeground(64032, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else startForeground(64032, notif)
        } catch (_: Exception) { try { startForeground(64032, notif) } catch (_: Exception) {} }
    }

    private fun buildNotification(): Notification {
        // Tapping the notification opens the app's launch activity. No content intent is set when
        // the package has none.
        val pending = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        @Suppress("DEPRECATION")
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "fakegps_nav")
            else Notification.Builder(this)
        b.setContentTitle("Giả lập GPS").setContentText("Đang giả lập vị trí")
            .setSmallIcon(R.drawable.ic_notification).setOngoing(true).setOnlyAlertOnce(true)
        pending?.let { b.setContentIntent(it) }
        return b.build()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, together with setOnlyAlertOnce, keeps the ongoing notice silent.
            val ch = NotificationChannel("fakegps_nav", "Giả lập GPS", NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
        }
    }
}
