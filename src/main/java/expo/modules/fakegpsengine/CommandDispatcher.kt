package expo.modules.fakegpsengine

import android.content.Context
import org.json.JSONObject

/** Carries out a schedule's or JS's engine action. */
object CommandDispatcher {
    fun dispatch(ctx: Context, action: String, rec: JSONObject) {
    }

    fun replace(ctx: Context, action: String, rec: JSONObject) {
    }
}
