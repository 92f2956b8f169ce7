package jp.fendano

import android.widget.TextView

/**
 * Shows the stop text view with its pause message, only when finishKYC is true. It touches views,
 * so it is run on the UI thread.
 */
class MyChannelShowStopText(private val listener: VideoUserAllCastViewActivity.MyChannelListener) : Runnable {
    override fun run() {
        val activity = this.listener.getActivity()
        if (activity.finishKYC) {
            activity.findViewById<TextView>(R.id.stopTextView).visibility = TextView.VISIBLE
            activity.findViewById<TextView>(R.id.stopTextView).text = "一時中断中\nそのままお待ちください。"
        }
    }
}
