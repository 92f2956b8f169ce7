package jp.fendano

import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import jp.fendano.api.APIClient
import kotlin.concurrent.thread

class RtcEventHandler(private val activity : VideoChatViewActivity) : IRtcEngineEventHandler() {

    override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        activity.runOnUiThread {
            if (state == 1) {
                activity.isStarted = true
            }
        }
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        activity.runOnUiThread {
            activity.findViewById<TextView>(R.id.waitTimeLabel).visibility = View.INVISIBLE
            activity.findViewById<TextView>(R.id.kyc_wait_info_text).visibility = View.INVISIBLE
            activity.findViewById<TextView>(R.id.doingKYCTextView).visibility = View.VISIBLE
        }
    }

    override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
        activity.runOnUiThread(FirstRemoteVideoRunnable(this,uid))

    }

    override fun onUserOffline(uid: Int, reason: Int) {
        activity.runOnUiThread {
            if (reason == Constants.USER_OFFLINE_QUIT && (uid == activity.KYC_UID || uid == activity.INFORMATION_UID)) {
                activity.onRemoteUserLeft()
            }
        }
    }

    override fun onUserMuteVideo(uid: Int, muted: Boolean) {
        activity.runOnUiThread {
            if (uid == activity.KYC_UID || uid == activity.INFORMATION_UID) {
                activity.onRemoteUserVideoMuted(uid, muted)
            }
        }
    }

    override fun onError(err: Int) {
        if (err == 18) {
            return
        }
        println("Other-error-errorCode-$err")

        activity.runOnUiThread(ErrorRunnable(this,err))

    }

    override fun onConnectionStateChanged(state: Int, reason: Int) {
        activity.runOnUiThread(ConnectionStateRunnable(this,reason,state))
    }

    override fun onConnectionLost() {
        activity.runOnUiThread (ConnectionLostRunnable(this))
    }

    override fun onLeaveChannel(stats: RtcStats?) {
        println("onLeaveChannel")
        if(activity.finishKYC){
            activity.runOnUiThread(LeaveChannelRunnable(this))
            thread {
                val response =
                    APIClient.fetchWaitInfo(activity.liveId, activity.eventId, forceGet = true)
                val result = response.body()
                if (result != null) {
                    if (result.result[activity.eventId] != null) {
                        val waitCount = result.result[activity.eventId]!!.wait_count
                        val waitTimeText = result.result[activity.eventId]!!.wait_base_text
                        println("waitCount: $waitCount")
                        println("waitTimeText: $waitTimeText")
                        activity.runOnUiThread {
                            if (result.suspend) {
                                activity.findViewById<TextView>(R.id.stopTextView).visibility =
                                    View.VISIBLE
                                activity.findViewById<TextView>(R.id.stopTextView).text =
                                    "一時中断中\nそのままお待ちください。"
                            }
                            activity.findViewById<TextView>(R.id.number_wait_label).text =
                                "$waitCount 番目"
                            activity.findViewById<TextView>(R.id.wait_info_label).text = waitTimeText
                            Picasso.get().load(activity.castImage)
                                .into(activity.findViewById<ImageView>(R.id.cast_image_view))
                            activity.findViewById<TextView>(R.id.waitTimeLabel).visibility = View.INVISIBLE
                            activity.findViewById<TextView>(R.id.kyc_wait_info_text).visibility = View.INVISIBLE
                            activity.findViewById<TextView>(R.id.doingKYCTextView).visibility = View.INVISIBLE
                            activity.findViewById<ConstraintLayout>(R.id.for_user_view).visibility = View.VISIBLE
                            activity.findViewById<ImageView>(R.id.beauty_button).visibility = View.VISIBLE
                            activity.findViewById<ImageView>(R.id.kycPDF).visibility = View.INVISIBLE
                        }
                    }
                }
            }
            activity.joinMultiChannel()
        }
    }

    override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
        if (uid != 0) {
            return
        }
    }

}
