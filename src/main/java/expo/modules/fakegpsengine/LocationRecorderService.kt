/*
 * Runs a foreground service that records the device's own movement as a list of samples while
 * reporting progress to JavaScript through NavEventBus. Intents in onStartCommand drive start,
 * pause, resume, save, discard and recovery. Location fixes and a one-second tick both run on one
 * HandlerThread. Each accepted fix is appended to a journal, and every 25th fix writes a full
 * snapshot and clears the journal, so restoreState can rebuild the session after the process is
 * killed. The companion fields hold the session counters, so status() reflects them process-wide.
 */
package expo.modules.fakegpsengine

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.content.ContextCompat

import app.diagnostics.NavEventBus
import core.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Ghi dấu vết di chuyển trên điện thoại (foreground service riêng).
 *
 *  - Intent {@link #ACTION_REC_START} / {@link #ACTION_REC_RECOVER} → bắt đầu ghi / khôi phục
 *  - {@link #ACTION_REC_PAUSE} / {@link #ACTION_REC_RESUME}
 *  - {@link #ACTION_REC_STOP_SAVE} → lưu (bỏ nếu <1 điểm), phát recSaved
 *  - {@link #ACTION_REC_STOP_DISCARD} → bỏ, không lưu
 *
 * Phát sự kiện về JS qua {@link NavEventBus}.
 */
class LocationRecorderService : Service() {

    // Ping JS ~1s khi đang ghi.
    private val tickRunnable = object : Runnable {
        // The runnable reposts itself after each run, so it keeps going until stopRecording or
        // onDestroy removes it or the handler thread quits. tickCount feeds the five-tick
        // notification throttle in emitTick.
        override fun run() {
            tickCount++
            acquireWakeLock() // lấy lại wake-lock nếu đã hết hạn
            emitTick()
            handler?.postDelayed(this, 1000)
        }
    }

    companion object {
        const val ACTION_REC_START = "expo.modules.fakegpsengine.REC_START"
        const val ACTION_REC_PAUSE = "expo.modules.fakegpsengine.REC_PAUSE"
        const val ACTION_REC_RESUME = "expo.modules.fakegpsengine.REC_RESUME"
        const val ACTION_REC_STOP_SAVE = "expo.modules.fakegpsengine.REC_STOP_SAVE"
        const val ACTION_REC_STOP_DISCARD = "expo.modules.fakegpsengine.REC_STOP_DISCARD"
        const val ACTION_REC_RECOVER = "expo.modules.fakegpsengine.REC_RECOVER"

        @Volatile private var recording = false
        @Volatile private var paused = false
        @Volatile private var count = 0
        @Volatile private var distanceM = 0.0
        @Volatile private var lastLat = 0.0
        @Volatile private var lastLng = 0.0
        @Volatile private var startMs = 0L
        @Volatile private var totalPausedMs = 0L // ms \u0111\u00e3 pause (t\u00edch l\u0169y)
        @Volatile private var pauseStartMs = 0L  // m\u1ed1c b\u1eaft \u0111\u1ea7u l\u1ea7n pause hi\u1ec7n t\u1ea1i (0 = \u0111ang ghi)

        // Thời lượng ghi: trừ đi thời gian pause (kể cả lần pause đang dở).
        private val durationMsOf: Long get() {
            // Subtracts both the finished pauses and any pause still open. Example: start at 0,
            // now 100000, totalPausedMs 20000, paused since 90000 gives 100000 - 0 - 20000 - 10000
            // = 70000 ms.
            if (startMs == 0L) return 0L
            val pausedNow = if (isPaused() && pauseStartMs > 0) System.currentTimeMillis() - pauseStartMs else 0L
            return System.currentTimeMillis() - startMs - totalPausedMs - pausedNow
        }

        /**
         * durationMs is sent as a Double, matching the recTick payload.
         */
        fun status(): Map<String, Any> = mapOf(
            "isRecording" to isRecording(), "isPaused" to isPaused(), "count" to count,
            "distanceM" to distanceM, "durationMs" to durationMsOf.toDouble())

        fun isPaused(): Boolean = paused

        fun isRecording(): Boolean = recording
    }

    private var locationManager: LocationManager? = null
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    private var wakeLock: PowerManager.WakeLock? = null

    // Mẫu đã ghi (giữ trong RAM).
    private val samples = mutableListOf<RecordingStore.Sample>()
    /**
     * Anchor for the 3 m filter in onLocation; it only moves when a fix is accepted, so several
     * small steps add up against the same point.
     */
    private var lastLocation: Location? = null
    /**
     * Measured with elapsedRealtime, which does not jump when the wall clock is changed, unlike
     * the sample times.
     */
    private var lastGpsTimeMs = 0L
    // Đếm mẫu: mỗi 25 mẫu lưu snapshot rồi xoá journal.
    private var sampleCounter = 0
    /**
     * Never reset when a new recording starts, so the notification refresh phase carries over
     * between sessions in the same instance.
     */
    private var tickCount = 0L

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) { onLocation(location) }
        override fun onProviderEnabled(p: String) = Unit
        override fun onProviderDisabled(p: String) = Unit
        @Deprecated("backward compat")
        override fun onStatusChanged(p: String?, s: Int, b: Bundle?) = Unit
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * Control actions are let through without the verification check. A null action is what
     * Android delivers when it restarts a sticky service, and it is treated as a recovery.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Action điều khiển (STOP/PAUSE/RESUME) hoặc service đang ghi luôn được xử lý;
        // START/RECOVER/không action chỉ chạy khi đã xác minh.
        val action = intent?.action
        // Passes if the action is non-null and neither START nor RECOVER, or if a recording is
        // already running, or if NativeBridge.isVerified() returns true; otherwise the service
        // stops without recording.
        if (!((action != ACTION_REC_START && action != ACTION_REC_RECOVER && action != null) ||
                recording || NativeBridge.isVerified())) { stopSelf(); return START_NOT_STICKY }
        when (action) {
            ACTION_REC_START -> startRecording(fresh = true)
            ACTION_REC_RECOVER -> { if (!startRecording(fresh = false)) abortService() }
            ACTION_REC_STOP_SAVE -> stopRecording(save = true, name = intent?.getStringExtra("name"))
            ACTION_REC_STOP_DISCARD -> stopRecording(save = false, name = null)
            ACTION_REC_PAUSE -> {
                // The pause start time is persisted so that a kill during a pause is restored as
                // paused, and the open pause is still subtracted later.
                if (recording && !paused) { paused = true; pauseStartMs = System.currentTimeMillis(); persistState(); emitTick() }
            }
            ACTION_REC_RESUME -> {
                if (recording && paused) {
                    // Folds the finished pause into the total. Example: paused at 60000 and
                    // resumed at 75000 adds 15000 ms.
                    if (pauseStartMs > 0) totalPausedMs += System.currentTimeMillis() - pauseStartMs
                    pauseStartMs = 0; paused = false; persistState(); emitTick()
                }
            }
            null -> { if (!startRecording(fresh = false)) abortService() }
        }
        // START_STICKY asks the system to recreate the service after a kill, which arrives as the
        // null-action recovery path.
        return START_STICKY
    }

    override fun onDestroy() {
        // The active snapshot and journal are left on disk here, so a restart can recover them;
        // only stopRecording deletes them.
        recording = false
        try { locationManager?.removeUpdates(locationListener) } catch (_: Exception) {}
        handler?.removeCallbacks(tickRunnable)
        releaseWakeLock()
        handlerThread?.quitSafely()
        super.onDestroy()
    }

    /**
     * Returns false only when a recovery cannot load valid state; the caller then aborts. A fresh
     * start resets every counter before the first snapshot.
     */
    private fun startRecording(fresh: Boolean): Boolean {
        if (fresh) {
            samples.clear(); lastLocation = null; lastGpsTimeMs = 0; sampleCounter = 0
            startMs = System.currentTimeMillis(); totalPausedMs = 0; pauseStartMs = 0
            paused = false; count = 0; distanceM = 0.0
            RecordingStore.deleteJournal(this)
            persistState() // a snapshot from the start, so a kill before the 25th sample still recovers
        } else {
            // Khôi phục: nạp snapshot, rồi phát lại phần journal sau điểm cuối đã lưu
            if (!restoreState()) return false
        }
        recording = true
        startForegroundNotification()
        acquireWakeLock()

        // Location callbacks and the 1 s tick both run on this thread, so onLocation and emitTick
        // never overlap each other. A start while recording replaces the previous thread.
        handlerThread?.quitSafely()
        val thread = HandlerThread("rec-location").also { it.start() }
        handlerThread = thread
        val h = Handler(thread.looper)
        handler = h
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager = lm
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Both providers report at most every 500 ms with no minimum distance. A failure on
            // one provider is swallowed so the other still registers. Without the permission,
            // recording and ticking still go on, but no fixes arrive.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { p ->
                try { lm.requestLocationUpdates(p, 500L, 0f, locationListener, thread.looper) }
                catch (_: Exception) {}
            }
        } else NavEventBus.listener?.invoke("recError", mapOf("message" to "Thi\u1ebfu quy\u1ec1n v\u1ecb tr\u00ed"))

        // Tick 1Hz
        h.postDelayed(tickRunnable, 1000)
        // An immediate tick lets JS show the state at once instead of waiting one second.
        emitTick()
        return true
    }

    /**
     * Updates and the tick are stopped before saving, so no new sample is added while the list is
     * copied.
     */
    private fun stopRecording(save: Boolean, name: String?) {
        try { locationManager?.removeUpdates(locationListener) } catch (_: Exception) {}
        handler?.removeCallbacks(tickRunnable)
        var result: Map<String, Any?>? = null
        // A recording with zero samples is not stored. The id comes from startMs, and a blank or
        // missing name falls back to formatTitle.
        if (save && samples.size >= 1) {
            val recId = "rec-$startMs"
            val nm = if (!name.isNullOrBlank()) name else formatTitle(startMs)
            result = RecordingStore.storeRecording(
                this, recId, nm, startMs, durationMsOf, distanceM, synchronized(samples) { ArrayList(samples) })
        }
        RecordingStore.deleteActive(this)   // k\u1ebft th\u00fac \u0111\u1ee3t ghi
        RecordingStore.deleteJournal(this)  // b\u1ecf nh\u1eadt k\u00fd kh\u00f4i ph\u1ee5c

        recording = false
        paused = false
        releaseWakeLock()
        handlerThread?.quitSafely(); handlerThread = null; handler = null
        // recDiscarded reports tooShort as true only when a save was requested but there were no
        // samples; an explicit discard reports false.
        if (result != null) NavEventBus.listener?.invoke("recSaved", result)
        else NavEventBus.listener?.invoke("recDiscarded", mapOf("tooShort" to (save && samples.size < 1)))
        stopForegroundNotification()
        stopSelf()
    }

    /**
     * Called when recovery fails. If the service was launched as a foreground service, Android
     * expects startForeground before it stops, so it enters and leaves the foreground first.
     */
    private fun abortService() {
        // D\u1eef li\u1ec7u kh\u00f4i ph\u1ee5c l\u1ed7i/thi\u1ebfu \u2192 d\u1eebng ngay.
        startForegroundNotification(); stopForegroundNotification()
        recording = false
        stopSelf()
    }

    // Ghi snapshot trạng thái để khôi phục khi bị giết giữa chừng.
    private fun persistState() {
        // Failures are swallowed; the journal still holds the samples since the last good
        // snapshot.
        try {
            val state = JSONObject().apply {
                put("startMs", startMs)
                put("totalPausedMs", totalPausedMs)
                put("paused", paused)
                put("pauseStartMs", pauseStartMs)
                put("distanceM", distanceM)
                put("samples", JSONArray().apply { synchronized(samples) { samples.forEach { put(JSONObject(sampleToJson(it))) } } })
            }
            RecordingStore.writeActive(this, state.toString())
        } catch (_: Exception) {}
    }

    // Thêm 1 mẫu từ vị trí mới (callback chạy trên handler thread).
    private fun onLocation(location: Location) {
        // Filters run in order: paused or stopped, then provider preference, accuracy, and the
        // minimum step. A rejected fix changes neither the distance nor the anchor.
        if (paused || !recording) return
        val now = SystemClock.elapsedRealtime()
        // Once a GPS fix arrives, network fixes are dropped for 8000 ms. Example: GPS at 10000 and
        // network at 17000 is dropped, but network at 18500 is kept.
        if (location.provider == LocationManager.GPS_PROVIDER) lastGpsTimeMs = now
        else if (lastGpsTimeMs != 0L && now - lastGpsTimeMs <= 8000) return // bỏ mẫu không phải GPS trong 8s sau lần GPS cuối

        // Bỏ mẫu có sai số > 50m.
        if (location.hasAccuracy() && location.accuracy > 50f) return

        val prev = lastLocation
        if (prev != null) {
            // Bỏ dịch chuyển < 3m.
            val d = prev.distanceTo(location)
            // Example: a 2.5 m step is ignored, and the next fix is measured from the same anchor,
            // so a further 1 m step in the same direction counts as 3.5 m.
            if (d < 3f) return
            distanceM += d
        }
        lastLocation = location
        lastLat = location.latitude; lastLng = location.longitude

        // Time is relative to the session minus the finished pauses. An open pause never reaches
        // here because paused returns early. A negative value, for example after the clock moves
        // back, is clamped to 0.
        val t = (System.currentTimeMillis() - startMs - totalPausedMs).coerceAtLeast(0)
        val sample = RecordingStore.Sample(
            lat = location.latitude, lng = location.longitude, timeMs = t,
            speed = if (location.hasSpeed()) location.speed else 0f,
            bearing = if (location.hasBearing()) location.bearing else 0f,
            accuracy = if (location.hasAccuracy()) location.accuracy else 0f)
        synchronized(samples) { samples.add(sample) }; count = samples.size

        // Ghi mẫu vào journal; mỗi 25 mẫu lưu snapshot rồi xoá journal.
        RecordingStore.appendJsonLine(this, sampleToJson(sample))
        // On the 25th sample the snapshot is written before the journal is deleted. A kill between
        // the two leaves both files, and restoreState skips journal lines whose time is already
        // covered by the snapshot.
        sampleCounter++
        if (sampleCounter >= 25) { sampleCounter = 0; persistState(); RecordingStore.deleteJournal(this) }
    }

    /**
     * The keys here must match readSample and the journal replay in restoreState.
     */
    private fun sampleToJson(s: RecordingStore.Sample): String = JSONObject().apply {
        put("lat", s.lat); put("lng", s.lng); put("t", s.timeMs)
        put("speed", s.speed.toDouble()); put("bearing", s.bearing.toDouble()); put("acc", s.accuracy.toDouble())
    }.toString()

    // Kh\u00f4i ph\u1ee5c checkpoint + sau \u0111\u00f3 ph\u00e1t l\u1ea1i journal SAU \u0111i\u1ec3m cu\u1ed1i \u0111\u00e3 l\u01b0u.
    private fun restoreState(): Boolean {
        // Returns false if there is no snapshot, if startMs is missing or 0, or if the snapshot
        // JSON cannot be parsed. A bad journal line is skipped alone.
        val text = RecordingStore.loadActiveJson(this) ?: return false
        return try {
            val o = JSONObject(text)
            startMs = o.optLong("startMs")
            if (startMs == 0L) return false
            totalPausedMs = o.optLong("totalPausedMs")
            paused = o.optBoolean("paused"); pauseStartMs = o.optLong("pauseStartMs")
            distanceM = o.optDouble("distanceM")
            samples.clear()
            val arr = o.optJSONArray("samples") ?: JSONArray()
            for (i in 0 until arr.length()) samples.add(readSample(arr.getJSONObject(i)))
            // Journal lines with a time not greater than the last restored one are treated as
            // duplicates, which makes replay after a partial checkpoint idempotent.
            var lastT = samples.lastOrNull()?.timeMs ?: 0L
            var prev: Location? = samples.lastOrNull()?.let { Location("rec").apply { latitude = it.lat; longitude = it.lng } }
            for (line in RecordingStore.readJournalLines(this)) {
                try {
                    val jo = JSONObject(line)
                    val ts = jo.optLong("t")
                    if (ts <= lastT) continue // \u0111\u00e3 c\u00f3 trong checkpoint
                    val s = RecordingStore.Sample(jo.getDouble("lat"), jo.getDouble("lng"), ts,
                        jo.optDouble("speed").toFloat(), jo.optDouble("bearing").toFloat(), jo.optDouble("acc").toFloat())
                    samples.add(s); lastT = ts
                    val loc = Location("rec").apply { latitude = s.lat; longitude = s.lng }
                    // Replayed points add the straight-line distance from the previous point,
                    // starting at the last snapshot sample. The accuracy and 3 m filters are not
                    // applied again.
                    prev?.let { distanceM += it.distanceTo(loc) }
                    prev = loc
                } catch (_: Exception) {}
            }
            count = samples.size
            // Restores the anchor so the next live fix is measured from the last recovered point.
            lastLocation = samples.lastOrNull()?.let { Location("rec").apply { latitude = it.lat; longitude = it.lng } }
            true
        } catch (_: Exception) { false }
    }

    private fun readSample(o: JSONObject) = RecordingStore.Sample(
        o.getDouble("lat"), o.getDouble("lng"), o.optLong("t"),
        o.optDouble("speed").toFloat(), o.optDouble("bearing").toFloat(), o.optDouble("acc").toFloat())

    @Suppress("DEPRECATION")
    private fun startForegroundNotification() {
        // On Q and newer the location service type is declared. If that call throws, it retries
        // once without the type.
        val notif = buildNotification()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(64031, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else startForeground(64031, notif)
        } catch (_: Exception) { try { startForeground(64031, notif) } catch (_: Exception) {} }
    }

    /**
     * STOP_FOREGROUND_REMOVE also removes the notification.
     */
    private fun stopForegroundNotification() { try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {} }

    /**
     * Reposts under the same id as the foreground notification, so it updates that notification in
     * place.
     */
    private fun showProgressNotification() {
        try { getSystemService(NotificationManager::class.java)?.notify(64031, buildNotification()) }
        catch (_: Exception) {}
    }

    // Giữ CPU chạy khi tắt màn hình để vẫn ghi; tối đa 12h, giải phóng khi dừng ghi.
    private fun acquireWakeLock() {
        // The lock is not reference-counted and has a timeout of 12 × 60 × 60 × 1000 = 43,200,000
        // ms. Once it expires, the next tick sees it is no longer held and creates a new one.
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FakeGps:Recording").apply {
            setReferenceCounted(false)
            try { acquire(12 * 60 * 60 * 1000L) } catch (_: Exception) {}
        }
    }
    private fun releaseWakeLock() {
        // The field is cleared even if release throws, so the next acquire starts from a fresh
        // lock.
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null
    }

    private fun buildNotification(): Notification {
        // Tapping the notification opens the app's launch activity. FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        val pending = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        @Suppress("DEPRECATION")
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, "fakegps_recording")
        } else Notification.Builder(this)
        // Example: 1234 m gives 1.234 km, shown with two decimals as 1.23.
        val km = distanceM / 1000.0
        val text = if (paused) "\u0110\u00e3 t\u1ea1m d\u1eebng \u00b7 $count \u0111i\u1ec3m"
            else "\u0110ang ghi \u00b7 ${String.format("%.2f", km)} km \u00b7 $count \u0111i\u1ec3m"
        b.setContentTitle("Ghi l\u1ed9 tr\u00ecnh").setContentText(text)
            .setSmallIcon(R.drawable.ic_notification).setOngoing(true).setOnlyAlertOnce(true)
        pending?.let { b.setContentIntent(it) }
        return b.build()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one used in buildNotification; a low importance level
            // keeps it from making sound.
            val ch = NotificationChannel("fakegps_recording", "Ghi l\u1ed9 tr\u00ecnh",
                NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
        }
    }

    private fun formatTitle(start: Long): String {
        // Day, month, hour and minute of the start time, formatted with the device's default
        // locale.
        val f = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
        return "L\u1ed9 tr\u00ecnh ${f.format(Date(start))}"
    }

    /**
     * Also runs on pause and resume from the service's main thread, not only from the tick. The
     * notification is refreshed when tickCount is a multiple of 5 and recording is not paused, so
     * it is refreshed at most every five seconds from the tick.
     */
    private fun emitTick() {
        NavEventBus.listener?.invoke("recTick", mapOf(
            "count" to count, "distanceM" to distanceM, "durationMs" to durationMsOf.toDouble(),
            "paused" to paused, "lat" to lastLat, "lng" to lastLng))
        // \u0110\u1ed3ng b\u1ed9 s\u1ed1 + qu\u00e3ng \u0111\u01b0\u1eddng l\u00ean th\u00f4ng b\u00e1o \u0111ang ghi (kh\u00f4ng spam m\u1ed7i gi\u00e2y \u2192 5s/l\u1ea7n).
        if (!paused && tickCount % 5 == 0L) showProgressNotification()
    }
}
