package app.drawable

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import androidx.core.content.ContextCompat

object DrawableToBitmap {
    // Renders a non-bitmap drawable onto a new ARGB_8888 bitmap of its intrinsic size
    fun loadBitmap(context: Context, resourceId: Int): Bitmap?{
        val drawable = ContextCompat.getDrawable(context, resourceId)
        if (drawable == null){
            return null
        }
        if (drawable is BitmapDrawable){
            return drawable.bitmap
        } else {
            // Returns null when no copy can be made.
            val constantState = drawable.constantState ?: return null
            // Bounds are set on a fresh mutated copy, so the loaded drawable keeps its own.
            val mutableDrawable = constantState.newDrawable().mutate()
            // Bitmap.createBitmap throws if either intrinsic dimension is zero or negative, so a
            // drawable without its own size (a colour or a shape) gives null.
            if (mutableDrawable.intrinsicWidth <= 0 || mutableDrawable.intrinsicHeight <= 0) return null
            val bitmap = Bitmap.createBitmap(mutableDrawable.intrinsicWidth, mutableDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            mutableDrawable.setBounds(0,0,canvas.width,canvas.height)
            mutableDrawable.draw(canvas)
            return bitmap
        }
    }
}
