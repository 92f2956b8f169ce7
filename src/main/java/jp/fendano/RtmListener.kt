/*
 * Handles peer messages from the Agora RTM client by matching the text against command words that
 * end with the activity's live id. An accept message marks KYC as finished and leaves the RTC
 * channel. Every other command ends the activity with RESULT_OK and a LEAVE_STATUS extra that
 * names the command.
 */
package jp.fendano

import android.app.Activity.RESULT_OK
import android.content.Intent
import io.agora.rtm.RtmClientListener
import io.agora.rtm.RtmMessage

class RtmListener(
    private val activity: VideoChatViewActivity
) : RtmClientListener{
    override fun onMessageReceived(rtmMessage: RtmMessage, peerId: String) {
        println(rtmMessage.text)
        // Each command arrives with the live id appended
        when(rtmMessage.text){
            "accept${activity.liveId}" -> {
                // The finishKYC check makes a repeated accept a no-op, so the channel is not left
                // twice.
                if (!activity.finishKYC) {
                    activity.finishKYC = true
                    activity.informationCenter = false
                    // Requires mRtcEngine to be set, because the !! throws on null.
                    activity.mRtcEngine!!.leaveChannel()
                }
            }
            "decline${activity.liveId}" -> {
                // setResult and finish are posted to the UI thread instead of running on the
                // listener's callback thread.
                activity.runOnUiThread {
                    val data = Intent()
                    data.putExtra("LEAVE_STATUS", "decline")
                    activity.setResult(RESULT_OK, data)
                    activity.finish()
                }
            }
            "pending${activity.liveId}" -> {
                activity.runOnUiThread {
                    val data = Intent()
                    data.putExtra("LEAVE_STATUS", "pending")
                    activity.setResult(RESULT_OK, data)
                    activity.finish()
                }
            }
            "forced_termination${activity.liveId}" -> {
                activity.runOnUiThread {
                    val data = Intent()
                    data.putExtra("LEAVE_STATUS", "forced_termination")
                    activity.setResult(RESULT_OK, data)
                    activity.finish()
                }

            }
            "kyc_again${activity.liveId}" -> {
                activity.runOnUiThread {
                    val data = Intent()
                    data.putExtra("LEAVE_STATUS", "kyc_again")
                    activity.setResult(RESULT_OK, data)
                    activity.finish()
                }
            }
            "fraud${activity.liveId}" -> {
                activity.runOnUiThread {
                    val data = Intent()
                    data.putExtra("LEAVE_STATUS", "fraud")
                    activity.setResult(RESULT_OK, data)
                    activity.finish()
                }
            }
        }
    }

    /**
     * Connection-state, token-expiry and peer-status events are left empty and have no effect.
     */
    override fun onConnectionStateChanged(state: Int, reason: Int) {

    }

    override fun onTokenExpired() {
    }

    override fun onPeersOnlineStatusChanged(peersStatus: Map<String, Int>?) {
    }
}
