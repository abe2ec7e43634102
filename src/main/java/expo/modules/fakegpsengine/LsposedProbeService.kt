package expo.modules.fakegpsengine

import android.app.Service
import android.content.Intent
import android.os.IBinder

import java.io.File

/**
 * Dịch vụ ngắn: kiểm tra module có đang hoạt động, ghi kết quả ("1"/"0") ra file rồi dừng ngay.
 */
class LsposedProbeService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any failure counts as inactive and writes "0".
        val active = try { ModuleStatus.isActive() } catch (_: Throwable) { false }
        try {
            val f = File(filesDir, "lsposed_probe_state.txt")
            val t = File(filesDir, "lsposed_probe_state.txt.tmp")
            // Ghi ra file tạm rồi đổi tên; nếu đổi tên lỗi thì chép đè.
            t.writeText(if (active) "1" else "0")
            // Writing to a temp file and renaming keeps readers from seeing a half-written file;
            // copy and delete is the fallback if rename fails.
            if (!t.renameTo(f)) { t.copyTo(f, overwrite = true); t.delete() }
        } catch (_: Throwable) {}
        stopSelf()
        return START_NOT_STICKY
    }

    companion object
}
