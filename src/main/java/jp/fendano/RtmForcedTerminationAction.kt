/*
 * Closes the listener's activity, returning RESULT_OK with a LEAVE_STATUS of "forced_termination".
 */
package jp.fendano

import android.app.Activity
import android.content.Intent

class RtmForcedTerminationAction(private val listener: VideoUserAllCastViewActivityRtmClientListener):
    Runnable {
    override fun run() {
        val intent = Intent()
        intent.putExtra("LEAVE_STATUS", "forced_termination")
        // Set before finish so the launching screen receives this result.
        listener.activity.setResult(Activity.RESULT_OK, intent)
        listener.activity.finish()
    }
}
