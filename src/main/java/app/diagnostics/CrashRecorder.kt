package app.diagnostics

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Crash bắt được → SharedPreferences.
 */
object CrashRecorder {

    /** SHA-256 hex of [text]. */
    private fun hashSignature(text: String): String = try {
        // The fallback yields a shorter, different format, so signatures from the two paths never
        // match each other.
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    } catch (_: Throwable) {
        // fall back to hashCode
        Integer.toString(text.hashCode(), 16)
    }

    /**
     * Ghi crash vào SharedPreferences key "fakegps_pending_crash".
     *
     * @param context Context cho SharedPreferences
     * @param origin  nguồn crash
     * @param thread  tên thread crash
     * @param name    tên exception
     * @param message message của exception (cắt ở 500 ký tự)
     * @param stack   stack trace (cắt ở 3500 ký tự)
     * @param diag    diagnostic info bổ sung
     */
    fun record(
        context: Context,
        origin: String,
        thread: String,
        name: String,
        message: String,
        stack: String,
        diag: String = ""
    ) {
        try {
            val prefs = context.getSharedPreferences("${context.packageName}_ui_prefs", Context.MODE_PRIVATE)

            val raw = prefs.getString("fakegps_pending_crash", null)
            // A missing or blank value starts an empty list; malformed JSON throws and this crash
            // is not stored.
            val arr = if (!raw.isNullOrBlank()) JSONArray(raw) else JSONArray()

            // Dedup bằng sha256(origin + name + 1200 ký tự đầu của stack)
            val sig = hashSignature("$origin\n$name\n${stack.take(1200)}")

            // Rebuild array loại bỏ trùng lặp
            val dedup = JSONArray()
            // Removing the old entry with the same sig before appending moves a repeat to the end
            // with a fresh ts; non-object entries are dropped too.
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i)
                if (obj != null && obj.optString("sig") != sig) {
                    dedup.put(obj)
                }
            }

            // Thêm crash mới
            dedup.put(
                JSONObject()
                    .put("sig", sig)
                    .put("ts", System.currentTimeMillis())
                    .put("origin", origin)
                    .put("thread", thread)
                    .put("name", name)
                    .put("message", message.take(500))
                    .put("stack", stack.take(3500))
                    .put("diag", diag)
            )

            // Cap ở 20 entries — lấy 20 cuối
            val capped = JSONArray()
            // Keeps the newest 20, e.g. 23 entries keep indices 3..22.
            val startIdx = if (dedup.length() > 20) dedup.length() - 20 else 0
            for (i in startIdx until dedup.length()) {
                capped.put(dedup.get(i))
            }

            // commit() writes synchronously, so the record reaches disk before a crashing process
            // dies; apply() could lose it.
            prefs.edit()
                .putString("fakegps_pending_crash", capped.toString())
                .commit()
        } catch (_: Throwable) {
            // KHÔNG BAO GIỜ crash trong crash reporter
        }
    }
}
