/*
 * Reuses the base talk screen but swaps in its own handlers through the factory hooks, and changes
 * what finishing means. When the countdown is exactly zero, finish fetches tokens for
 * GoNextMemberCallback instead of closing. joinNextChannel then leaves and destroys the current
 * talk channel, rejoins the event's RTM channel when needed, and joins the talk channel for the
 * current channelName.
 */
package jp.fendano

import android.content.DialogInterface
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.amazonaws.mobile.client.AWSMobileClient
import io.agora.rtc.IRtcChannelEventHandler
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtm.RtmChannelListener
import io.agora.rtm.RtmChannelMember
import io.agora.rtm.RtmClientListener
import io.agora.rtm.RtmMessage
import kotlin.concurrent.thread
import org.jetbrains.anko.AlertBuilder

/**
 * The talk screen of a live with all_cast: the same identity check and queue, then one cast after
 * another. When a cast's countdown ends, GoNextMemberCallback moves to the next cast's channel.
 */
class VideoUserAllCastViewActivity : VideoChatViewActivity() {

    override fun createRtcEventHandler(): IRtcEngineEventHandler = VideoUserAllCastViewActivityRtcEventHandler(this)

    override fun createRtmClientListener(): RtmClientListener = VideoUserAllCastViewActivityRtmClientListener(this)

    /**
     * Builds the MyChannelListener nested below rather than the base class's, since the simple
     * name resolves to this class's own nested type.
     */
    override fun createChannelListener(): RtmChannelListener = MyChannelListener(this)

    override fun createChannelEventHandler(): IRtcChannelEventHandler = RtcChannelEventHandler(this)

    override fun talkInfoTask(): () -> Unit = TalkInfoFetcher(this)

    override fun errorDialog(): AlertBuilder<DialogInterface>.() -> Unit = ErrorDialogBuilderAction(this)

    /**
     * RemainTimeUpdater finishes the screen when a countdown reaches zero; here the next cast
     * follows instead (the count goes below zero until the next cast's countdown starts), and the
     * screen finishes when there is none.
     */
    override fun finish() {
        // Any other count finishes normally, including null before a countdown or -1 while moving
        // on. Example: a count of 0 fetches the next cast, while 12 or -1 closes the screen.
        if (countDownTime != 0) {
            super.finish()
            return
        }
        timer?.cancel()
        // Setting -1 marks the move as in progress, so another finish call in the meantime really
        // closes the screen instead of fetching again.
        countDownTime = -1
        AWSMobileClient.getInstance().getTokens(GoNextMemberCallback(this))
    }

    // 次のキャストのチャンネルへ移動
    fun joinNextChannel() {
        // Only the view changes are posted to the UI thread; the channel work below runs on the
        // caller's thread.
        runOnUiThread {
            findViewById<FrameLayout>(R.id.remote_video_view_container).removeAllViews()
            // RemainTimeUpdater shows the label again in the next cast's last ten seconds
            findViewById<TextView>(R.id.remaining_time_text_view).visibility = View.INVISIBLE
        }
        // The old talk channel is left and destroyed before joinTalkChannel creates the new one,
        // so only one talk channel exists at a time.
        rtcChannel2!!.leaveChannel()
        rtcChannel2!!.destroy()
        // RTM is rejoined only when the current channel's id differs from eventId; a null
        // rtmChannel also gives a mismatch and rejoins.
        if (rtmChannel?.id != eventId) {
            rtmChannel?.leave(null)
            rtmChannel = rtmClient!!.createChannel(eventId, createChannelListener())
            rtmChannel!!.join(JoinChannelCallback())
        }
        joinTalkChannel()
    }

    /**
     * The event's RTM channel: each message text runs one queue update, network ones off the UI
     * thread.
     */
    class MyChannelListener(private val activity: VideoUserAllCastViewActivity) : RtmChannelListener {
        /**
         * Gives the update classes access to the activity, which is private in this listener.
         */
        fun getActivity(): VideoUserAllCastViewActivity = activity

        override fun onMessageReceived(message: RtmMessage, fromMember: RtmChannelMember) {
            // A failed fetch leaves the queue as it is, as an answer without a body does.
            when (message.text) {
                "wait_info" -> thread { runCatching(MyChannelWaitInfoUpdate(this)) }
                "number_wait" -> thread { runCatching(MyChannelNumberWaitUpdate(this)) }
                "number_and_info" -> thread { runCatching(MyChannelFullWaitUpdate(this)) }
                "information_wait" -> thread { runCatching(MyChannelInformationWaitUpdate(this)) }
                "information_wait_text" -> thread { runCatching(MyChannelInformationWaitUpdateNoCount(this)) }
                "kyc_wait" -> thread { runCatching(MyChannelKycWaitUpdate(this)) }
                "stop" -> activity.runOnUiThread(MyChannelShowStopText(this))
                "restart" -> activity.runOnUiThread(MyChannelHideStopText(this))
            }
        }
    }
}
