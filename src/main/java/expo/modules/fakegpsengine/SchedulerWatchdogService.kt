/*
 * Keeps the app in the foreground with a minimal, ongoing notification while high reliability is
 * enabled, and asks AlarmScheduler to arm the next alarm on every start command. The companion
 * stores the on/off flag in shared preferences and starts or stops the service to match.
 * restartIfEnabled lets the boot receiver bring the service back when the flag is on. A stop
 * action removes the notification and ends the service without a sticky restart.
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
import android.os.Build
import android.os.IBinder
import app.diagnostics.AlarmScheduler
import app.diagnostics.IconResources

/**
 * Opt-in "High Reliability" mode: a sticky foreground service with a persistent notification
 * that re-arms the AlarmScheduler on every start.
 */
class SchedulerWatchdogService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * When the system restarts a sticky service the intent can be null; that takes the start path
   * and re-arms again.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      stopWatchdogForeground()
      stopSelf()
      return Service.START_NOT_STICKY  // Do NOT restart after an explicit stop.
    }
    startWatchdogForeground()
    // Arming is attempted even when startForeground failed and stopSelf was already called.
    try { AlarmScheduler.armNext(applicationContext) } catch (_: Exception) {}
    return Service.START_STICKY
  }

  private fun buildNotification(): Notification {
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    val pi = launch?.let {
      PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
    // From API 26 the notification goes to the channel that createChannel registers; older
    // versions use minimum priority instead.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      Notification.Builder(this, "fakegps_watchdog")
    else @Suppress("DEPRECATION") Notification.Builder(this).setPriority(Notification.PRIORITY_MIN)
    builder
      .setContentTitle("Đang bảo vệ lịch GPS")
      .setContentText("Giữ lịch chạy đúng giờ kể cả khi máy ngủ.")
      .setSmallIcon(IconResources.notificationIcon)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .apply { if (pi != null) setContentIntent(pi) }
    return builder.build()
  }

  private fun createChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = getSystemService(NotificationManager::class.java)
      val ch = NotificationChannel(
        "fakegps_watchdog", "Bảo vệ lịch",
        NotificationManager.IMPORTANCE_MIN  // silent, minimized
      ).apply { setShowBadge(false) }
      nm?.createNotificationChannel(ch)
    }
  }

  private fun startWatchdogForeground() {
    createChannel()
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // The same notification id is used on every start, so repeated start commands update one
        // notification instead of adding more.
        startForeground(64034, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
      } else {
        startForeground(64034, buildNotification())
      }
    } catch (e: Exception) {
      // startForeground may be rejected (e.g. background start restrictions); give up.
      stopSelf()
      return
    }
  }

  private fun stopWatchdogForeground() {
    try {
      stopForeground(STOP_FOREGROUND_REMOVE)
    } catch (_: Exception) {}
  }

  companion object {
    const val ACTION_START = "expo.modules.fakegpsengine.WATCHDOG_START"
    const val ACTION_STOP = "expo.modules.fakegpsengine.WATCHDOG_STOP"
    private const val PREFS_NAME = "fakegps_schedule_book"
    private const val KEY_HIGH_RELIABILITY = "highReliability"

    /**
     * Defaults to off when the flag was never written.
     */
    fun isHighReliability(ctx: Context): Boolean =
      ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HIGH_RELIABILITY, false)

    fun setHighReliability(ctx: Context, on: Boolean) {
      // commit() (not apply) so the prefs key is durably written before the service starts.
      ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_HIGH_RELIABILITY, on).commit()
      val svc = Intent(ctx, SchedulerWatchdogService::class.java).apply { action = if (on) ACTION_START else ACTION_STOP }
      try {
        // Only turning on uses startForegroundService. Turning off sends the stop action through
        // startService, and onStartCommand handles it by stopping.
        if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc)
        else ctx.startService(svc)
      } catch (e: Exception) {
        // Best-effort: the pref is already saved, so the next boot retries.
      }
    }

    /**
     * Restart the watchdog IF the user had high-reliability ON, using the same
     * API-gated (startForegroundService on O+) start as setHighReliability.
     */
    fun restartIfEnabled(ctx: Context) {
      // When the flag is off, nothing is started and an already stopped service stays stopped.
      if (!isHighReliability(ctx)) return
      try {
        val svc = Intent(ctx, SchedulerWatchdogService::class.java).apply { action = ACTION_START }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc)
        else ctx.startService(svc)
      } catch (e: Exception) {
        // Best-effort.
      }
    }
  }
}
