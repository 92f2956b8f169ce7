/*
 * Forwards Agora RTC engine callbacks into a VideoUserAllCastViewActivity and moves every view
 * change and activity call onto the UI thread with runOnUiThread. It reads the activity's KYC_UID,
 * INFORMATION_UID, finishKYC, liveId and eventId, and it writes isStarted, so it shares that state
 * with the activity. The RTM listener's accept message sets finishKYC and then calls leaveChannel,
 * and that call arrives here as onLeaveChannel. Errors, lost connections and failed joins all end
 * in the activity's handleError or handleErrorNoAlert. The one network step is the post-KYC leave,
 * which refreshes the wait screen from fetchWaitInfo on a background thread and rejoins through
 * joinMultiChannel.
 */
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

/**
 * The overrides run on the engine's callback thread. Only println, the check in onError and the
 * finishKYC read in onLeaveChannel run there directly, and every view or activity call is posted
 * to the UI thread.
 */
class VideoUserAllCastViewActivityRtcEventHandler(private val activity: VideoUserAllCastViewActivity) :
    IRtcEngineEventHandler() {

    // IRtcEngineEventHandler's delegates.

    override fun onRemoteAudioStateChanged(
        uid: Int, state: Int, reason: Int, elapsed: Int
    ) {
        activity.runOnUiThread {
            // Only STARTING sets isStarted, and this handler never resets it to false.
            if (
                state == Constants.REMOTE_AUDIO_STATE_STARTING
            ) {
                activity.isStarted = true
            }
        }
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        // Runs for any joining uid, with no filter. It swaps the waiting labels for the
        // KYC-in-progress label.
        activity.runOnUiThread {
            activity.findViewById<TextView>(R.id.waitTimeLabel).visibility = View.INVISIBLE
            activity.findViewById<TextView>(R.id.kyc_wait_info_text).visibility = View.INVISIBLE
            activity.findViewById<TextView>(R.id.doingKYCTextView).visibility = View.VISIBLE
        }
    }

    /**
     * setupRemoteVideo waits for the first decoded frame, so a remote view is built only once
     * video from that uid arrives. It runs for every uid.
     */
    override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
        activity.runOnUiThread {
            activity.setupRemoteVideo(uid)
        }
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        activity.runOnUiThread {
            // Only a quit from the KYC or information user counts as leaving. Other users and
            // reasons are ignored.
            if (reason == Constants.USER_OFFLINE_QUIT) {
                if (uid == activity.KYC_UID || uid == activity.INFORMATION_UID) activity.onRemoteUserLeft()
            }
        }
    }

    override fun onUserMuteVideo(uid: Int, muted: Boolean) {
        activity.runOnUiThread {
            // Mute changes from other uids are ignored.
            if (uid == activity.KYC_UID || uid == activity.INFORMATION_UID) activity.onRemoteUserVideoMuted(uid, muted)
        }
    }

    override fun onError(err: Int) {
        // Error 18 is dropped entirely, with no print and no handleError.
        if (err == 18) {
            return
        }
        // For example, err 17 gives "Other-error-errorCode-17". It is printed on the callback
        // thread and handled on the UI thread.
        val errorMessage = "Other-error-errorCode-$err"
        println(errorMessage)
        activity.runOnUiThread {
            activity.handleError(errorMessage)
        }
    }

    override fun onConnectionStateChanged(state: Int, reason: Int) {
        activity.runOnUiThread {
            // Only reasons 2, 3 and 4 act. Reason 2 shows a toast and logs without an alert.
            // Reasons 3 and 4 go through handleError. Any other reason does nothing.
            when (reason) {
                2 -> {
                    activity.showLongToast(activity.networkUnstableMessage)
                    activity.handleErrorNoAlert("Connection-Interrupted", true,
                        mapOf(
                            "state" to state,
                            "reason" to reason
                        )
                    )
                }
                3 -> {
                    activity.handleError(
                        "Connection-BannedByServer-state-$state-reason-$reason"
                    )
                }
                4 -> {
                    activity.handleError("Connection-JoinFailed-state-$state-reason-$reason")
                }
            }
        }
    }

    /**
     * A lost connection always goes through handleError with an alert. This differs from reason 2
     * in onConnectionStateChanged, which uses handleErrorNoAlert.
     */
    override fun onConnectionLost() {
        activity.runOnUiThread {
            activity.handleError("Connection-Lost")
        }
    }

    override fun onLeaveChannel(stats: IRtcEngineEventHandler.RtcStats?) {
        println("onLeaveChannel")
        // Leaving only matters after KYC. The wait-info fetch runs on its own thread, and
        // joinMultiChannel is called right away without waiting for it.
        if (activity.finishKYC) {
            activity.runOnUiThread {
                activity.onRemoteUserLeft()
            }
            // If fetchWaitInfo throws, the thread ends quietly and the wait screen keeps its old
            // contents. joinMultiChannel still runs.
            thread {
                val response = try { APIClient.fetchWaitInfo(activity.liveId, activity.eventId, true) } catch (e: Exception) { return@thread }
                // A null body skips the whole screen update.
                response.body()?.let {
                    val result = response.body()!!.result

                    // If there is no entry for this eventId, the wait screen stays as it was.
                    if (result.get(activity.eventId) != null) {
                        val waitCount = result.get(activity.eventId)!!.wait_count
                        val waitTimeText = result.get(activity.eventId)!!.wait_base_text
                        println("waitCount: $waitCount")
                        println("waitTimeText: $waitTimeText")

                        activity.runOnUiThread {
                            // A true suspend shows stopTextView, but a false value never hides it
                            // again, so a shown notice stays for later refreshes.
                            if (response.body()!!.suspend) {
                                activity.findViewById<TextView>(R.id.stopTextView).visibility = View.VISIBLE
                                activity.findViewById<TextView>(R.id.stopTextView).text = "一時中断中\nそのままお待ちください。"
                            }

                            // For example, a wait_count of 3 shows "3 番目".
                            activity.findViewById<TextView>(R.id.number_wait_label).text = "$waitCount 番目"
                            activity.findViewById<TextView>(R.id.wait_info_label).text = waitTimeText
                            // Picasso reloads castImage into cast_image_view on every refresh,
                            // whatever the suspend state.
                            Picasso.get().load(activity.castImage).into(activity.findViewById<ImageView>(R.id.cast_image_view))

                            // Hides the KYC labels and PDF, and shows the user view and beauty
                            // button.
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
        if (uid != 0) return
    }
}
