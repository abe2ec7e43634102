// Alias: ContextCompat.checkSelfPermission under its short name.
package J1

import android.content.Context
import androidx.core.content.ContextCompat

object b_2 {
    fun a(context: Context, permission: String): Int = ContextCompat.checkSelfPermission(context, permission)
}
