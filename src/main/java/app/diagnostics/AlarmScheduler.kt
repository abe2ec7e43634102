package app.diagnostics

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import expo.modules.fakegpsengine.ScheduleAlarmReceiver
import org.json.JSONObject
import java.util.Calendar

/**
 * Keeps one exact alarm armed for the next due schedule, and computes recurrence times.
 *
 * Recurrence: `{"kind": "once" | "daily" | "weekly", "hour": 0..23, "minute": 0..59,
 * "days": [1..7]}` with Monday = 1; `days` is read for weekly only.
 */
object AlarmScheduler {
    private const val REQUEST_CODE = 0xFA50

    fun armNext(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val next = ScheduleStore.nextDue(ctx, System.currentTimeMillis())
        val intent = Intent(ctx, ScheduleAlarmReceiver::class.java)
        if (next == null) {
            // Nothing due: cancel the alarm armed before, if any.
            PendingIntent.getBroadcast(ctx, REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
                ?.let { am.cancel(it); it.cancel() }
            return
        }
        intent.putExtra("schedule_id", next.id)
        val pi = PendingIntent.getBroadcast(ctx, REQUEST_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.nextFireMs, pi)
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.nextFireMs, pi)
        }
    }

    /** The first local time strictly after [fromMs] that [recurrence] names, or 0 when it names none. */
    fun nextFireTime(recurrence: JSONObject, fromMs: Long): Long {
        val kind = recurrence.optString("kind")
        val days = recurrence.optJSONArray("days")
        val allowed = if (kind == "weekly") (0 until (days?.length() ?: 0)).map { days!!.optInt(it) }.toSet() else (1..7).toSet()
        if (kind !in setOf("once", "daily", "weekly") || allowed.isEmpty()) return 0
        val cal = Calendar.getInstance().apply {
            timeInMillis = fromMs
            set(Calendar.HOUR_OF_DAY, recurrence.optInt("hour"))
            set(Calendar.MINUTE, recurrence.optInt("minute"))
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        for (i in 0..7) {
            // Calendar: Sunday = 1 .. Saturday = 7; schema: Monday = 1 .. Sunday = 7.
            val day = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
            if (cal.timeInMillis > fromMs && day in allowed) return cal.timeInMillis
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
        return 0
    }
}
