/*
 * Posts a notification when a schedule fires, choosing an audible high-importance channel or a
 * silent low-importance one. showNotification first calls ensureChannels, which creates each
 * channel only if it is missing. It then returns early, without notifying, if the notification
 * permission is not granted. Otherwise it builds a launch intent carrying the schedule deeplink
 * URI and a JSON copy of the payload. Each schedule id is hashed into one of 256 slots, which
 * serves as both the PendingIntent request code and the notification id offset. A later
 * notification for the same slot therefore replaces the earlier one.
 */
package app.diagnostics

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import org.json.JSONObject

/**
 * Posts a notification when a scheduled location fires, on the alert
 * `fakegps_schedule` channel or the silent `fakegps_schedule_info` channel.
 */
internal object ScheduleNotifier {
  fun ensureChannels(ctx: Context) {
    // Channels exist only from API 26. On older versions, importance is set per notification in
    // showNotification instead.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
    val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
    // Settings here apply only when the channel is first created. Changing them has no effect on
    // devices where the channel already exists.
    if (nm.getNotificationChannel(CHANNEL_ALARM) == null) {
      val ch = NotificationChannel(
        CHANNEL_ALARM,
        "Lịch tự động",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "Thông báo khi lịch giả lập GPS chạy"
        val audioAttrs = AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
          .build()
        setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttrs)
        enableVibration(true)
        // Alternating off/on durations in milliseconds: start at once, buzz 200, pause 120, buzz
        // 200.
        vibrationPattern = longArrayOf(0, 200, 120, 200)
        setShowBadge(true)
      }
      nm.createNotificationChannel(ch)
    }
    if (nm.getNotificationChannel(CHANNEL_INFO) == null) {
      val ch = NotificationChannel(
        CHANNEL_INFO,
        "Lịch tự động (im lặng)",
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description = "Thông báo khi lịch bị hoãn/bỏ qua"
        setSound(null, null)
        enableVibration(false)
        setShowBadge(false)
      }
      nm.createNotificationChannel(ch)
    }
  }

  fun showNotification(
    ctx: Context,
    scheduleId: String,
    title: String,
    body: String,
    isAlarm: Boolean,
    deeplink: Map<String, Any?>,
  ) {
    // Runs before building, so the channel id passed to the builder exists on API 26+.
    ensureChannels(ctx)
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
      ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
      android.content.pm.PackageManager.PERMISSION_GRANTED
    ) {
      // The notification is silently dropped without the runtime permission.
      return
    }
    val nm = ctx.getSystemService(NotificationManager::class.java) ?: return

    val notifId = notificationIdFor(scheduleId)
    // getLaunchIntentForPackage can return null. The notification is then posted with no content
    // intent.
    val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.apply {
      // Opens the app on the schedule deeplink with the JSON payload attached.
      data = Uri.parse("fakegpspro://schedule/fired?id=$scheduleId")
      // JSONObject serializes the map, so the opened activity reads the payload as a single string
      // extra.
      putExtra("fakegps_deeplink", JSONObject(deeplink).toString())
      addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
    // The request code is the slot, and FLAG_UPDATE_CURRENT replaces the extras of any pending
    // intent already in that slot with this schedule's payload.
    val pendingIntent = intent?.let {
      PendingIntent.getActivity(
        ctx,
        notifId,
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }

    val channel = if (isAlarm) CHANNEL_ALARM else CHANNEL_INFO

    val builder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      Notification.Builder(ctx, channel)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(ctx).apply {
        if (!isAlarm) setPriority(Notification.PRIORITY_LOW)
      }
    }

    builder
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(Notification.BigTextStyle().bigText(body))
      .setSmallIcon(R.drawable.ic_navigation_24)
      .setAutoCancel(true)
      .setOnlyAlertOnce(false)
    if (pendingIntent != null) builder.setContentIntent(pendingIntent)

    // Any exception from notify is caught and dropped, so the caller never sees a posting failure.
    try {
      // Schedule notifications use ids 64256..64511.
      nm.notify(notifId % 256 + 64256, builder.build())
    } catch (e: Exception) {
    }
  }

  /**
   * Maps a schedule id to a stable slot in 0..255.
   */
  private fun notificationIdFor(id: String): Int {
    // Masking with 0x7fffffff clears the sign bit so negative hash codes still give 0..255. For
    // example, hashCode -1 becomes 2147483647, and 2147483647 % 256 = 255.
    return (id.hashCode() and 0x7fffffff) % 256
  }

  /**
   * Channel ids persist on the device, so renaming them creates new channels alongside the old
   * ones.
   */
  private const val CHANNEL_ALARM = "fakegps_schedule"
  private const val CHANNEL_INFO  = "fakegps_schedule_info"
}
