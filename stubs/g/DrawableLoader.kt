// Alias: ContextCompat.getDrawable under its short name.
package g

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

object DrawableLoader {
    fun loadDrawable(context: Context, id: Int): Drawable? = ContextCompat.getDrawable(context, id)
}
