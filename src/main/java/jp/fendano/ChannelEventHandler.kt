package jp.fendano

import io.agora.rtc.Constants
import io.agora.rtc.IRtcChannelEventHandler
import io.agora.rtc.RtcChannel

class ChannelEventHandler(val activity: VideoChatViewActivity) : IRtcChannelEventHandler() {
    override fun onUserJoined(rtcChannel: RtcChannel?, uid: Int, elapsed: Int) {
        // Channels switch only after finishKYC and only for CAST_UID. Other users joining change
        // nothing.
        if(activity.finishKYC) {
            if (uid == activity.CAST_UID) {
                // キャストが入ってきた時に映像もチャンネルも切り替える
                activity.rtcChannel1!!.unpublish()
                // Publish in the second channel.
                activity.rtcChannel2!!.publish()
                // Leave the first channel
                activity.rtcChannel1!!.leaveChannel()
            }
        }
    }

    override fun onRemoteVideoStateChanged(rtcChannel: RtcChannel?, uid: Int, state: Int, reason: Int, elapsed: Int) {
        if (uid != activity.CAST_UID) {
            return
        }

        when (state) {
            // STARTING is the only state handled. Other states leave the view as it is.
            Constants.REMOTE_VIDEO_STATE_STARTING -> {
                // キャストの映像が始まったときはキャストを表示する
                activity.runOnUiThread {
                    // View setup is posted to the UI thread.
                    activity.setupRemoteVideoForCast(uid)
                }
            }
            else -> {
            }
        }
    }
}
