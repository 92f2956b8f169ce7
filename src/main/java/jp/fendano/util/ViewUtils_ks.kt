/*
 * Small view helpers: Picasso loading cropped to a circle, a Wi-Fi check through
 * ConnectivityManager, and a ListView scroll that ends with the target row selected.
 */
package jp.fendano.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.net.ConnectivityManager
import android.widget.ImageView
import android.widget.ListView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation

/**
 * Loads the image at url into imageView, cut to a circle.
 */
fun showCircleImage(url: String, imageView: ImageView) {
    Picasso.get().load(url).transform(CircleTransformation).into(imageView)
}

object CircleTransformation : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        // For a 300×200 source, size is 200 and the crop starts at x = 50, y = 0, which keeps the
        // centred square.
        val size = Math.min(source.width, source.height)
        val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // createBitmap can return source itself when the crop covers the whole bitmap, so square
        // is recycled only when it is a separate bitmap.
        if (square != source) {
            square.recycle()
        }
        // Picasso requires a transformation that returns a new bitmap to recycle its input.
        source.recycle()
        return output
    }

    /**
     * Picasso adds this key to its cache key, so every image loaded through this transformation
     * caches under the suffix circle.
     */
    override fun key() = "circle"
}

fun isWifiConnected(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val info = manager.activeNetworkInfo
    // Returns false when there is no active network, when it is not connected, or when it is any
    // type other than Wi-Fi, such as mobile data.
    return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
}

/**
 * smoothScrollToPosition can stop short of a far row, so the row is selected when the scroll ends.
 */
fun ListView.realSmoothScrollToPosition(position: Int) {
    smoothScrollToPositionFromTop(position, 0)
    post { setSelection(position) }
}
