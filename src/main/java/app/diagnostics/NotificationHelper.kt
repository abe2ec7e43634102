/*
 * Posts high-importance notifications on one channel: each call makes sure the channel exists and
 * gives up silently without POST_NOTIFICATIONS on Android 13+. It picks an id from a rotating
 * counter, and a tap opens the given URL or else relaunches the app.
 */
package app.diagnostics

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import java.util.concurrent.atomic.AtomicInteger

object NotificationHelper {

    private const val CHANNEL_BROADCAST = "fakegps_broadcast"

    /**
     * Ids are 0xFA40 plus the low 8 bits of this counter, so they cycle through 256 values: call 1
     * gives 0xFA41 and call 257 gives it again, replacing that notification if it is still shown.
     */
    private val seq = AtomicInteger(0)

    /** Chỉ 1 lần — đăng ký notification channel lên hệ thống Android */
    fun createChannel(ctx: Context) {
        // Notification channels exist only from Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(android.app.NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_BROADCAST) == null) {
            val ch = android.app.NotificationChannel(
                CHANNEL_BROADCAST,
                "Thông báo",
                android.app.NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Thông báo & cập nhật từ nhà phát triển"
                setShowBadge(true)
            }
            nm.createNotificationChannel(ch)
        }
    }

    fun showNotification(ctx: Context, title: String, body: String, url: String?) {
        createChannel(ctx)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }

        val nm = ctx.getSystemService(android.app.NotificationManager::class.java) ?: return

        val id = 0xFA40 + (seq.incrementAndGet() and 0xFF)

        val intent: Intent? = if (!url.isNullOrBlank()) {
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        } else {
            // May be null, in which case the notification has no tap action.
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        }

        val piFlags = android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                android.app.PendingIntent.FLAG_IMMUTABLE
        // The notification id is also the request code, so each notification keeps its own
        // PendingIntent instead of FLAG_UPDATE_CURRENT rewriting another's.
        val pi = intent?.let {
            android.app.PendingIntent.getActivity(ctx, id, it, piFlags)
        }

        // Before API 26 this priority decides how intrusive the notification is; from API 26 the
        // channel's importance does.
        val nb = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.Notification.Builder(ctx, CHANNEL_BROADCAST)
        } else {
            android.app.Notification.Builder(ctx)
                .setPriority(android.app.Notification.PRIORITY_HIGH)
        }
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(android.app.Notification.BigTextStyle().bigText(body))
            .setSmallIcon(R.drawable.status_icon)
            .setAutoCancel(true)

        if (pi != null) nb.setContentIntent(pi)

        try {
            nm.notify(id, nb.build())
        } catch (_: Exception) {
            // KHÔNG BAO GIỜ crash trong notification
        }
    }
}
