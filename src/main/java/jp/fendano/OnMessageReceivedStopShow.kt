/*
 * Shows the pause notice with its please-wait message, but only once the activity reports KYC as
 * finished. It sets the view directly, so callers must run it on the UI thread.
 */
package jp.fendano

import android.view.View
import android.widget.TextView

class OnMessageReceivedStopShow(val listener: VideoChatViewActivity.MyChannelListener) : Runnable {
    // 一時中断の表示

    override fun run() {
        if(listener.activity.finishKYC) {
            val stopView = listener.activity.findViewById<TextView>(R.id.stopTextView)
            stopView.visibility = View.VISIBLE
            val stopText = listener.activity.findViewById<TextView>(R.id.stopTextView)
            stopText.text = "一時中断中\nそのままお待ちください。"
        }
    }
}
