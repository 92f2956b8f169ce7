/*
 * Hides the pause notice, but only once the activity reports KYC as finished. It touches the view
 * directly, so it must run on the UI thread.
 */
package jp.fendano

import android.view.View
import android.widget.TextView

class OnMessageReceivedStopHide(val listener: VideoChatViewActivity.MyChannelListener) : Runnable {
    // 一時中断の表示を消す

    override fun run() {
        if(listener.activity.finishKYC) {
            val stopView = listener.activity.findViewById<TextView>(R.id.stopTextView)
            stopView.visibility = View.INVISIBLE
        }
    }
}
