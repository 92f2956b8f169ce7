/*
 * Renders the launcher screen once, after the same createAccountLink wait that the sign-in tests
 * use, and saves it as a PNG. printTexts walks the view tree depth first and prints each visible
 * TextView's text, or its hint when the text is empty.
 */
package jp.fendano

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric against the API stand-in: the launcher screen's texts are
 * printed and its picture is written to target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        freshServer()
        val activity = launch(LoginAmplifyActivity::class.java).get()
        waitFor("system/check") { activity.findViewById<View>(R.id.createAccountLink).visibility == View.VISIBLE }
        val root = activity.window.decorView
        printTexts(root)
        // The bitmap takes decorView's laid-out size, and createBitmap throws if either size is
        // zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG ignores the quality value of 100. The relative path resolves against the working
        // directory, and the target folder must already exist.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/start.png")
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.visibility == View.VISIBLE) {
            // An empty field with a hint prints the hint. With no hint, nothing is printed after
            // the colon.
            println("${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}")
        }
        if (view is ViewGroup) {
            (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
        }
    }
}
