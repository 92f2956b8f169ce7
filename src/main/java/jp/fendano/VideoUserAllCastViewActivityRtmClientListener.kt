/*
 * Reacts to RTM peer messages by comparing the text with fixed command words that each have the
 * activity's liveId appended. accept changes activity state and leaves the RTC channel, which
 * sends control to the RTC handler's onLeaveChannel. decline, pending and forced_termination are
 * posted to the UI thread as RtmDeclineAction, RtmPendingAction and RtmForcedTerminationAction
 * objects built with this listener. kyc_again and fraud finish the activity with a result. The
 * other callbacks do nothing.
 */
package jp.fendano

import android.app.Activity
import android.content.Intent
import io.agora.rtm.RtmClientListener
import io.agora.rtm.RtmMessage

class VideoUserAllCastViewActivityRtmClientListener(val activity: VideoUserAllCastViewActivity) : RtmClientListener {

    override fun onConnectionStateChanged(state: Int, reason: Int) {
    }

    override fun onMessageReceived(rtmMessage: RtmMessage, peerId: String) {
        // A command counts only when the text is the keyword followed directly by this activity's
        // liveId. Texts for any other live match no branch and are dropped.
        if(rtmMessage.getText() == "accept"+activity.liveId){
            // finishKYC makes accept act once, so a repeated accept does not call leaveChannel
            // again.
            if(!activity.finishKYC){
                    activity.finishKYC = true
                    activity.informationCenter = false
                    // finishKYC is set before leaveChannel, so onLeaveChannel, which reads the
                    // flag, takes its post-KYC branch and rejoins.
                    activity.mRtcEngine!!.leaveChannel()
            }

        }else if(rtmMessage.getText() == "decline"+activity.liveId){
            activity.runOnUiThread(RtmDeclineAction(this))
        }else if(rtmMessage.getText() == "pending"+activity.liveId){
            activity.runOnUiThread(RtmPendingAction(this))
        }else if(rtmMessage.getText() == "forced_termination"+activity.liveId){
            activity.runOnUiThread(RtmForcedTerminationAction(this))
        }else if(rtmMessage.getText() == "kyc_again"+activity.liveId){
            activity.runOnUiThread {
                // kyc_again and fraud both finish with RESULT_OK, so LEAVE_STATUS is what tells
                // them apart in the returned result.
                val returnIntent = Intent()
                returnIntent.putExtra("LEAVE_STATUS", "kyc_again")
                activity.setResult(Activity.RESULT_OK, returnIntent)
                activity.finish()
            }
        }else if(rtmMessage.getText() == "fraud"+activity.liveId){
            activity.runOnUiThread {
                val returnIntent = Intent()
                returnIntent.putExtra("LEAVE_STATUS", "fraud")
                activity.setResult(Activity.RESULT_OK, returnIntent)
                activity.finish()
            }
        }
    }

    override fun onTokenExpired() {
    }

    override fun onPeersOnlineStatusChanged(peersStatus: MutableMap<String, Int>?) {
    }
}
