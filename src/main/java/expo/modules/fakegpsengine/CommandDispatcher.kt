package expo.modules.fakegpsengine

import android.content.Context
import android.content.Intent
import android.os.Build
import app.diagnostics.NavEventBus
import org.json.JSONObject

/**
 * Carries out a schedule's or JS's engine action on [NavigationService]: `static`, `navigate` and
 * `replay` start it with their part of the record (`rec.static`, `rec.navigate`, `rec.replay`);
 * `stop` stops it. Other actions are ignored.
 */
object CommandDispatcher {
    fun dispatch(ctx: Context, action: String, rec: JSONObject) {
        val intent = Intent(ctx, NavigationService::class.java)
        when (action) {
            "stop" -> ctx.stopService(intent)
            "static", "navigate", "replay" -> {
                intent.setAction(action).putExtra(NavigationService.EXTRA_DATA, rec.optJSONObject(action)?.toString())
                // A refused start (e.g. background-start limits) is reported, not thrown: a schedule
                // whose fire threw would not advance and its alarm would fire again at once.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
                    else ctx.startService(intent)
                } catch (e: Exception) {
                    NavEventBus.listener?.invoke("navError", mapOf("message" to e.toString()))
                }
            }
        }
    }

    /** Stops what runs, then dispatches [action]. */
    fun replace(ctx: Context, action: String, rec: JSONObject) {
        ctx.stopService(Intent(ctx, NavigationService::class.java))
        dispatch(ctx, action, rec)
    }
}
