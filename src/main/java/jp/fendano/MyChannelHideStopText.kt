/*
 * Sets the stop text view to invisible only when finishKYC is true, and otherwise does nothing. It
 * touches a view, so it is run on the UI thread.
 */
package jp.fendano

import android.widget.TextView

class MyChannelHideStopText(private val listener: VideoUserAllCastViewActivity.MyChannelListener) : Runnable {
    override fun run() {
        val activity = this.listener.getActivity()
        if (activity.finishKYC) {
            activity.findViewById<TextView>(R.id.stopTextView).visibility = TextView.INVISIBLE
        }
    }
}
