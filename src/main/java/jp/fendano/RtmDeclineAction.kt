/*
 * Closes the listener's activity, returning RESULT_OK with a LEAVE_STATUS of "decline".
 */
package jp.fendano

import android.app.Activity
import android.content.Intent

class RtmDeclineAction(private val listener: VideoUserAllCastViewActivityRtmClientListener):
    Runnable {
    override fun run() {
        val intent = Intent()
        intent.putExtra("LEAVE_STATUS", "decline")
        // Set before finish so the launching screen receives this result.
        listener.activity.setResult(Activity.RESULT_OK, intent)
        listener.activity.finish()
    }
}
