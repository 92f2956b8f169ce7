/*
 * Handles Agora channel events for the cast view activity, switching its publishing channel and
 * showing the cast's video.
 */
package jp.fendano

import io.agora.rtc.Constants
import io.agora.rtc.IRtcChannelEventHandler
import io.agora.rtc.RtcChannel

class RtcChannelEventHandler(private val activity: VideoUserAllCastViewActivity) :
    IRtcChannelEventHandler() {

    override fun onUserJoined(rtcChannel: RtcChannel?, uid: Int, elapsed: Int) {
        if (
            activity.finishKYC
            && uid == activity.CAST_UID
        ) {
            // キャスト入室時

            activity.rtcChannel1!!.unpublish()
            // Once KYC is finished and the cast joins, publishing moves to the second channel
            // before the first is left.
            activity.rtcChannel2!!.publish()

            activity.rtcChannel1!!.leaveChannel()
        }
    }

    override fun onRemoteVideoStateChanged(
        rtcChannel: RtcChannel?,
        uid: Int,
        state: Int,
        reason: Int,
        elapsed: Int
    ) {
        if (uid != activity.CAST_UID) return

        // Only the cast's STARTING state triggers setup, which runs on the activity's UI thread
        // rather than the callback thread.
        if (state == Constants.REMOTE_VIDEO_STATE_STARTING) {
            activity.runOnUiThread {
                activity.setupRemoteVideoForCast(uid)
            }
        }
    }
}
