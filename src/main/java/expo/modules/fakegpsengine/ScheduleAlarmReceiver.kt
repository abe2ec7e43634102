/*
 * Runs a due schedule when its alarm broadcast arrives. onReceive hands the work to a background
 * thread under a wake lock, and fireSchedule loads the stored record and decides whether to defer,
 * skip, preempt or run it. The scheduler is armed again at the end of every fire. Each outcome
 * goes through updateAfterFire, which moves the record's fire times forward, and recordFire, which
 * writes the last-fire record, posts a notification and emits an event. Mode, pending-schedule and
 * last-fire data share one private preferences file. setMode tags its writes as schedule-sourced,
 * so getActiveMode ignores them when judging whether the joystick is busy.
 */
package expo.modules.fakegpsengine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.PowerManager
import app.diagnostics.AlarmScheduler
import app.diagnostics.NavEventBus
import app.diagnostics.ScheduleNotifier
import app.diagnostics.ScheduleStore
import org.json.JSONObject

/**
 * Handles a due schedule alarm. The scheduled action runs on a background thread, and the
 * scheduler is re-armed afterwards, even if this fire crashed. One-shots are disabled once done.
 */
class ScheduleAlarmReceiver : BroadcastReceiver() {

  /**
   * A missing or empty schedule_id still re-arms the scheduler and finishes the broadcast; only
   * the fire itself is left out.
   */
  override fun onReceive(context: Context, intent: Intent) {
    val id = intent.getStringExtra("schedule_id")
    val app = context.applicationContext
    val pending = goAsync()
    // Run the work off the main thread; goAsync() keeps the broadcast alive until finish().
    Thread {
      val pm = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
      // The wake lock is null when the power service is unavailable, and every use below is
      // null-safe.
      val wake = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fakegps:scheduleFire")
      try {
        // The 60-second timeout releases the lock on its own if the work runs longer, which is why
        // the release below checks isHeld first.
        wake?.acquire(60_000) // hold the CPU while the schedule runs
        if (!id.isNullOrEmpty()) fireSchedule(app, id)
      } catch (_: Exception) {
      } finally {
        // Always re-arm the next occurrence, even if this fire crashed.
        try { AlarmScheduler.armNext(app) } catch (_: Exception) {}
        try { if (wake?.isHeld == true) wake.release() } catch (_: Exception) {}
        // finish() runs last, after re-arming, because the broadcast is only kept alive until it
        // is called.
        pending.finish()
      }
    }.start()
  }

  /** Advance the fire times after a fire (disabling one-shots) and drop any recording-retry marker. */
  private fun updateAfterFire(ctx: Context, id: String, record: JSONObject, firedAtMs: Long) {
    // recurrence comes from the record passed in, while the retry-marker cleanup re-reads the
    // stored copy so it edits the latest saved state. A record with no recurrence is treated like
    // a one-shot.
    val recurrence = record.optJSONObject("recurrence")
    // Drop the recording-retry marker from the stored record.
    if (record.has(RECORDING_RETRIES_KEY)) {
      try {
        val fresh = JSONObject(ScheduleStore.getJson(ctx, id) ?: record.toString())
        if (fresh.has(RECORDING_RETRIES_KEY)) {
          fresh.remove(RECORDING_RETRIES_KEY)
          val name = fresh.optString("name")
          val action = fresh.optString("action")
          val enabled = true
          val nextFireMs = fresh.optLong("nextFireMs")
          val lastFiredMs = fresh.optLong("lastFiredMs")
          val scheduleJson = fresh.toString()
          ScheduleStore.save(ctx, id, name, enabled, action, nextFireMs, lastFiredMs, scheduleJson)
        }
      } catch (_: Exception) {}
    }
    // A recurring record gets its next time from AlarmScheduler.nextFireTime based on this fire.
    // Kind "once", or no recurrence at all, stores 0 as the next time and disables the schedule.
    if (recurrence != null && recurrence.optString("kind") != "once") {
      ScheduleStore.updateFireTimes(ctx, id, AlarmScheduler.nextFireTime(recurrence, firedAtMs), firedAtMs)
    } else {
      ScheduleStore.updateFireTimes(ctx, id, 0, firedAtMs)
      ScheduleStore.setEnabled(ctx, id, false) // one-shot: done
    }
  }

  /** Common extras for the notification tap deep-link. */
  private fun buildExtras(id: String, action: String, rec: JSONObject): Map<String, String> {
    val extras = HashMap<String, String>()
    extras["scheduleId"] = id
    // The action picks which view the tap opens. A static action with no static object still gets
    // view marker, but no lat or lng.
    when (action) {
      "static" -> {
        extras["view"] = "marker"
        rec.optJSONObject("static")?.let { extras["lat"] = it.optDouble("lat").toString(); extras["lng"] = it.optDouble("lng").toString() }
      }
      "navigate" -> {
        extras["view"] = "route"
        val targetId = rec.optString("targetId")
        if (targetId.isNotEmpty()) extras["routeId"] = targetId
      }
      "replay" -> {
        extras["view"] = "replay"
        rec.optJSONObject("replay")?.let { extras["recordingId"] = it.optString("recordingId") }
      }
      else -> extras["view"] = "spoof" // stop → main surface; no route_id/lat/lng
    }
    return extras
  }

  /** Record a schedule fire outcome: persist last-fire for the UI, post the notification and emit the bus event. */
  private fun recordFire(ctx: Context, id: String, rec: JSONObject, action: String, result: String, reason: String?) {
    // One timestamp is shared by the stored record and the emitted event, so both report the same
    // fire time; it is separate from the now used in fireSchedule.
    val firedAt = System.currentTimeMillis()

    // Persist last-fire record
    try {
      val obj = JSONObject()
        .put("id", id).put("action", action).put("source", "SCHEDULE")
        .put("at", firedAt).put("result", result)
      if (reason != null) obj.put("reason", reason)
      rec.optJSONObject("static")?.let { s ->
        obj.put("lat", s.optDouble("lat")).put("lng", s.optDouble("lng"))
      }
      rec.optJSONObject("replay")?.let { r ->
        obj.put("recordingId", r.optString("recordingId"))
      }
      // Both an empty id and the literal text "null" are left out of the stored record.
      val routeId = rec.optString("targetId")
      if (routeId.isNotEmpty() && routeId != "null") obj.put("targetId", routeId)
      // commit() not apply(): the write is durable before returning.
      getUiPrefs(ctx).edit().putString(KEY_LAST_FIRE, obj.toString()).commit()
    } catch (_: Exception) {}

    // Fire Android notification (Vietnamese copy)
    try {
      val name = rec.optString("name").ifEmpty { "Lịch" }
      val (title, text) = buildFireMessage(ctx, name, action, result, reason, rec)
      // tappable is false for skipped outcomes, although the deep-link extras are still built and
      // passed.
      val tappable = result == "ran" || result == "deferred"
      val extras = buildExtras(id, action, rec)
      ScheduleNotifier.showNotification(ctx, id, title, text, tappable, extras)
    } catch (_: Exception) {}

    // Emit `onScheduleFire` to the registered event listener, if any.
    try {
      // Each of the three steps has its own catch, so a failed write or notification never
      // prevents the later steps. With no listener registered, no event is sent.
      NavEventBus.listener?.invoke("onScheduleFire", mapOf(
        "id" to id, "action" to action, "result" to result,
        "reason" to (reason ?: ""), "firedAtMs" to firedAt.toDouble()
      ))
    } catch (_: Exception) {}
  }

  /** Record that the occurrence was deferred (parked as pending). */
  private fun fireDeferred(ctx: Context, id: String, rec: JSONObject, action: String) {
    recordFire(ctx, id, rec, action, "deferred", null)
  }

  /**
   * Run one due occurrence. While [LocationRecorderService] is recording, every action except `stop` is deferred.
   * Time-coupled actions (navigate/replay) that are >5 min past their target are skipped.
   * A busy navigation or joystick session is either skipped or preempted, per the schedule's conflictPolicy.
   * `stop` always runs immediately.
   */
  private fun fireSchedule(ctx: Context, id: String) {
    // A missing record, unparsable JSON or a disabled schedule ends the fire silently: no fire
    // times move and nothing is recorded.
    val json = ScheduleStore.getJson(ctx, id) ?: return
    val rec = try { JSONObject(json) } catch (_: Exception) { return }
    if (!rec.optBoolean("enabled", false)) return
    val action = rec.optString("action")
    val now = System.currentTimeMillis()

    // Block every schedule except `stop` while the recorder is active.
    if (LocationRecorderService.isRecording() && action != "stop") {
      // A recording block both reschedules and reports skipped with reason recording.
      // buildFireMessage shows that reason as a postponement, not a skip.
      scheduleRetry(ctx, id, rec, now)
      fireSkipped(ctx, id, rec, action, "recording")
      return
    }

    // Stale check for time-coupled actions (navigate/replay) — skip if >5 min overdue.
    if ((action == "navigate" || action == "replay") && now - rec.optLong("nextFireMs") > 5 * 60_000L) {
      // Example: with nextFireMs at 10:00 and now at 10:06, the gap is 360000 ms, above the 300000
      // limit, so the occurrence is dropped and the next one computed. A record with no nextFireMs
      // reads 0 and always counts as stale.
      updateAfterFire(ctx, id, rec, now)
      fireSkipped(ctx, id, rec, action, "stale")
      return
    }

    // Any value other than skipIfBusy, including an unknown one, takes the preempting branches
    // below.
    val policy = rec.optString("conflictPolicy", "skipIfBusy")
    // `stop` is never blocked by a busy session.
    val navigating = action != "stop" && NavigationService.isNavigating
    // The joystick is checked only when no navigation is running, so at most one of navigating and
    // joysticking is true. getActiveMode counts only a user-written mode newer than 8 seconds.
    val joysticking = action != "stop" && !navigating && getActiveMode(ctx, now) == "JOYSTICK"

    if (navigating && policy == "skipIfBusy") {
      updateAfterFire(ctx, id, rec, now)
      fireSkipped(ctx, id, rec, action, "busy_nav")
      return
    }

    if (joysticking && policy == "skipIfBusy") {
      updateAfterFire(ctx, id, rec, now)
      fireSkipped(ctx, id, rec, action, "busy_joystick")
      return
    }

    if (navigating && policy != "skipIfBusy") {
      // Preempt the running navigation with this action.
      CommandDispatcher.replace(ctx, action, rec)
      setMode(ctx, modeForAction(action))
      updateAfterFire(ctx, id, rec, now)
      fireRan(ctx, id, rec, action)
      return
    }

    if (joysticking && policy != "skipIfBusy") {
      // During joystick use, navigate and replay still dispatch at once and are not stored as
      // pending, so they run only once. Every other action is only stored, has its mode written,
      // and is reported as deferred.
      if (action == "navigate" || action == "replay") {
        CommandDispatcher.dispatch(ctx, action, rec)
        setMode(ctx, modeForAction(action))
        updateAfterFire(ctx, id, rec, now)
        fireRan(ctx, id, rec, action)
        return
      }
      // Other actions are only parked as pending while the joystick is in use.
      savePendingSchedule(ctx, id, action, rec)
      setMode(ctx, modeForAction(action))
      updateAfterFire(ctx, id, rec, now)
      fireDeferred(ctx, id, rec, action)
      return
    }

    // Idle (or `stop`) — run immediately.
    setMode(ctx, modeForAction(action))
    // stop always reaches this path because navigating and joysticking are forced false for it,
    // and its mode becomes IDLE.
    CommandDispatcher.dispatch(ctx, action, rec)
    updateAfterFire(ctx, id, rec, now)
    fireRan(ctx, id, rec, action)
  }

  private fun fireRan(ctx: Context, id: String, rec: JSONObject, action: String) {
    recordFire(ctx, id, rec, action, "ran", null)
  }

  private fun fireSkipped(ctx: Context, id: String, rec: JSONObject, action: String, reason: String) {
    recordFire(ctx, id, rec, action, "skipped", reason)
  }

  /** Map an action to the mode written to [MODE_KEY] so the UI reflects the scheduled intent immediately. */
  private fun modeForAction(action: String): String = when (action) {
    "static" -> "SPOOFING_FIXED"
    "navigate", "replay" -> "NAVIGATING"
    else -> "IDLE"
  }

  /** Build the Vietnamese notification title+text for a fired schedule; overdue runs read as "Đã bỏ qua lịch". */
  private fun buildFireMessage(
    ctx: Context,
    name: String,
    action: String,
    result: String,
    reason: String?,
    rec: JSONObject
  ): Pair<String, String> {
    return when {
      result == "skipped" -> {
        val why = when {
          reason == "recording" -> "đang ghi lộ trình thật"
          reason == "stale" -> "quá hạn"
          reason == "busy_nav" -> "đang chạy mô phỏng khác"
          reason == "busy_joystick" -> "đang dùng joystick"
          else -> "đang bận"
        }
        // Overdue runs are skipped; every other reason is a postponement.
        val title = if (reason == "stale") "Đã bỏ qua lịch" else "Đã hoãn lịch"
        Pair(title, "$name · $why")
      }
      action == "static" -> {
        val loc = rec.optJSONObject("static")?.let { s ->
          val label = s.optString("label")
          if (label.isNotEmpty()) label
          else String.format("%.5f, %.5f", s.optDouble("lat"), s.optDouble("lng"))
        }.orEmpty()
        Pair("Đã đặt vị trí theo lịch", "$name · $loc")
      }
      action == "replay" -> Pair("Phát lại lộ trình đã ghi", name)
      action == "navigate" -> Pair("Bắt đầu mô phỏng di chuyển", name)
      action == "stop" -> Pair("Đã dừng giả lập theo lịch", name)
      else -> Pair("Lịch đã chạy", name)
    }
  }

  /**
   * The file name is the package name plus a fixed suffix, so every caller here shares one file
   * for mode, pending and last-fire data.
   */
  private fun getUiPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences("${context.packageName}$UI_PREFS_SUFFIX", Context.MODE_PRIVATE)

  /** Return the user-set activity mode only if it was written recently (within [MODE_TIMEOUT_MS]); otherwise null. */
  private fun getActiveMode(ctx: Context, now: Long): String? {
    val prefs = getUiPrefs(ctx)
    val all = prefs.all
    // The values are read through prefs.all with safe casts, so a key stored with an unexpected
    // type counts as absent instead of throwing.
    val mode = all[MODE_KEY] as? String ?: return null
    val src = all[MODE_SRC_KEY] as? String ?: SOURCE_USER
    if (src == SOURCE_SCHEDULE) return null   // ignore modes written by schedules
    val ts = all[MODE_TS_KEY] as? Long ?: 0L
    // A missing timestamp reads 0, which always exceeds the window. Example: a user mode written
    // at 1000 ms is still active at 9000 ms (8000 is not over 8000) but not at 9001 ms.
    if (now - ts > MODE_TIMEOUT_MS) return null
    return mode
  }

  /** For a recording-blocked fire: recurring schedules advance normally; one-shots retry ~2 min later until [MAX_RETRIES] is reached. */
  private fun scheduleRetry(ctx: Context, id: String, rec: JSONObject, now: Long) {
    val recurrence = rec.optJSONObject("recurrence")
    if (recurrence != null && recurrence.optString("kind") != "once") {
      // Non-one-shot: compute the normal next occurrence.
      updateAfterFire(ctx, id, rec, now)
      return
    }
    // One-shot with a recording block: cap retries.
    val retries = rec.optInt(RECORDING_RETRIES_KEY, 0)
    // Example: a one-shot reaches counter 5 after five blocked fires, and the sixth block
    // finalizes and disables it instead of retrying. That gives at most five retries, about two
    // minutes apart.
    if (retries >= MAX_RETRIES) {
      updateAfterFire(ctx, id, rec, now)
      return
    }
    // Re-arm path: bump the retry counter on the stored record.
    try {
      // The counter comes from the record read at fire time, while the write starts from a fresh
      // read. If the stored record is gone, the retry is dropped.
      val fresh = JSONObject(ScheduleStore.getJson(ctx, id) ?: return)
      fresh.put(RECORDING_RETRIES_KEY, retries + 1)
      // Only nextFireMs moves; lastFiredMs keeps its stored value because the occurrence did not
      // run.
      val nextFireMs = now + RECORDING_RETRY_MS
      fresh.put("nextFireMs", nextFireMs)
      val name = fresh.optString("name")
      val action = fresh.optString("action")
      val enabled = true
      val lastFiredMs = fresh.optLong("lastFiredMs", 0L)
      val scheduleJson = fresh.toString()
      ScheduleStore.save(ctx, id, name, enabled, action, nextFireMs, lastFiredMs, scheduleJson)
    } catch (_: Exception) {}
  }

  /**
   * The SCHEDULE source and the timestamp are what getActiveMode checks, so this write is never
   * taken for user joystick activity.
   */
  private fun setMode(ctx: Context, mode: String) {
    try {
      getUiPrefs(ctx).edit()
        .putString(MODE_KEY, mode)
        .putLong(MODE_TS_KEY, System.currentTimeMillis())
        .putString(MODE_SRC_KEY, SOURCE_SCHEDULE)
        .commit()
    } catch (_: Exception) {}
  }

  companion object {
    private const val UI_PREFS_SUFFIX = "_ui_prefs"
    private const val MODE_KEY = "fakegps_mode"
    private const val MODE_TS_KEY = "fakegps_mode_ts"
    private const val MODE_SRC_KEY = "fakegps_mode_src"
    private const val SOURCE_SCHEDULE = "SCHEDULE"
    private const val SOURCE_USER = "USER"
    private const val PENDING_SCHEDULE_KEY = "fakegps_pending_schedule"
    /**
     * The retry counter is kept inside the stored schedule JSON, and updateAfterFire removes it
     * once the occurrence is finalized.
     */
    private const val RECORDING_RETRIES_KEY = "recordingRetries"
    private const val MAX_RETRIES = 5
    private const val RECORDING_RETRY_MS = 2 * 60_000L    // retry ~2 min after a blocked fire
    private const val MODE_TIMEOUT_MS = 8_000L
    private const val KEY_LAST_FIRE = "fakegps_last_fire"
  }

  /** Store the action as the pending schedule, with its static coordinates if any. */
  private fun savePendingSchedule(ctx: Context, id: String, action: String, rec: JSONObject) {
    try {
      // Each call overwrites the previous pending entry, so only one pending schedule is kept.
      // Accuracy defaults to 10.0 when the static object lacks accuracyMeters.
      val o = JSONObject().put("id", id).put("action", action)
      rec.optJSONObject("static")?.let { s ->
        o.put("lat", s.optDouble("lat")).put("lng", s.optDouble("lng")).put("acc", s.optDouble("accuracyMeters", 10.0))
      }
      getUiPrefs(ctx).edit().putString(PENDING_SCHEDULE_KEY, o.toString()).commit()
    } catch (_: Exception) {}
  }
}
