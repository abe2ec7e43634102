/*
 * Listens for system events after which alarms may be lost or mistimed. For those events only, it
 * re-arms the next schedule alarm and restarts the watchdog service on a background thread. The
 * companion function does the work and always finishes the receiver's pending result.
 */
package expo.modules.fakegpsengine

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.diagnostics.AlarmScheduler

/**
 * Re-arms the schedules after a reboot, a package update, a time or timezone change, or a change
 * of the exact-alarm permission, and restarts the watchdog if it is enabled.
 */
class ScheduleBootReceiver : BroadcastReceiver() {

  /**
   * Every listed action falls through to the shared re-arm below. Any other broadcast returns
   * before goAsync is called.
   */
  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      Intent.ACTION_BOOT_COMPLETED,
      Intent.ACTION_LOCKED_BOOT_COMPLETED,
      "android.intent.action.QUICKBOOT_POWERON",
      "com.htc.intent.action.QUICKBOOT_POWERON",
      Intent.ACTION_MY_PACKAGE_REPLACED,
      Intent.ACTION_TIME_CHANGED,
      Intent.ACTION_TIMEZONE_CHANGED,
      "android.intent.action.TIMEZONE_ID_CHANGED" -> {}
      AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> {
        // Also re-arm when the exact-alarm permission state changes.
      }
      else -> return
    }
    // The application context is taken before leaving the main thread because the thread outlives
    // this call.
    val app = context.applicationContext
    val pending = goAsync()
    // Run the re-arm off the BroadcastReceiver's main thread.
    Thread { rescheduleAfterBoot(app, pending) }.start()
  }

  companion object {
    private fun rescheduleAfterBoot(context: Context, pending: BroadcastReceiver.PendingResult) {
      try {
        // finish() in the finally block ends the broadcast even when arming throws. A throwing
        // armNext also skips the watchdog restart.
        AlarmScheduler.armNext(context)
        // restartIfEnabled starts the watchdog only if high reliability is on.
        SchedulerWatchdogService.restartIfEnabled(context)
      } catch (e: Exception) {
        // Nothing to do on failure.
      } finally {
        pending.finish()
      }
    }
  }
}
