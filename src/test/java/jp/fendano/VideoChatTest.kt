/*
 * Tests the one-to-one talk screen against Agora peers in the same process: a checker who does the
 * identity check (KYC) and a cast. talkIntent gets the intent the live list would send, and open
 * launches the screen with it. Each Peer then joins channels or sends messages to drive the
 * screen, while the test waits on the looper for views, flags and finishing. tearDown releases the
 * peers before it destroys the screen and then checks for crashes. Some tests change a live's
 * duration or close_time in ApiServer.data to steer countdowns and queue numbers.
 */
package jp.fendano

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import apiserver.ApiServer
import io.agora.rtc.IRtcEngineEventHandler
import jp.fendano.api.APIClient
import io.agora.rtc.RtcEngine
import io.agora.rtm.RtmChannelListener
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmClientListener
import io.agora.rtm.RtmMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The intent with which the live list opens the talk screen of [liveId]. */
fun talkIntent(liveId: String, screen: Class<out Activity>): Intent {
    signedIn()
    val list = launch(UserLiveListActivity::class.java).get()
    // LiveListAdapter is set once the list has loaded, and moveToVideoView is called only after
    // that, as a row tap would be.
    waitFor("live list") { list.LiveListAdapter != null }
    // The list's own entry path builds the intent, which waitStarted then takes from the queue of
    // started activities.
    list.moveToVideoView(liveId)
    return list.waitStarted(screen)
}

/** Another device in the same Agora channels: the checker (KYC) or a cast. */
class Peer(val uid: Int) {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Each peer has its own video engine and messaging client, created with the app id "peer".
     */
    val engine: RtcEngine = RtcEngine.create(context, "peer", object : IRtcEngineEventHandler() {})
    val rtm: RtmClient = RtmClient.createInstance(context, "peer", object : RtmClientListener {
        override fun onConnectionStateChanged(state: Int, reason: Int) {}
        override fun onMessageReceived(message: RtmMessage, peerId: String) {}
        override fun onTokenExpired() {}
        override fun onPeersOnlineStatusChanged(peersStatus: MutableMap<String, Int>?) {}
    })

    init {
        engine.enableVideo()
        // Logs in to RTM with no token, as "peer" followed by the uid.
        rtm.login(null, "peer$uid", null)
    }

    /**
     * Joins with an empty optional info and this peer's fixed uid.
     */
    fun join(channel: String) = engine.joinChannel(null, channel, "", uid)

    /**
     * A peer-to-peer message to the signed-in test address, which the talk screen reacts to.
     */
    fun send(text: String) = rtm.sendMessageToPeer("hanako@example.com", rtm.createMessage(text), null, null)

    fun broadcast(eventId: String, text: String) {
        // A channel named after the event id is joined, sent to and left at once, so the message
        // reaches that event's channel.
        val channel = rtm.createChannel(eventId, RtmChannelListener { _, _ -> })
        channel.join(null)
        channel.sendMessage(rtm.createMessage(text), null)
        channel.leave(null)
    }

    fun leave() {
        engine.leaveChannel()
        // tearDown calls this for both peers before it destroys the screen.
        rtm.release()
    }
}

@RunWith(RobolectricTestRunner::class)
class VideoChatTest {
    /**
     * The peers are new for every test, because JUnit creates a fresh instance for each test
     * method.
     */
    private val checker = Peer(1)
    private val cast = Peer(3)
    private lateinit var controller: ActivityController<VideoChatViewActivity>
    private lateinit var activity: VideoChatViewActivity

    @Before
    fun setUp() {
        freshServer()
    }

    private fun open(liveId: String = "L103") {
        // the peers' engines come first: the screen's engine is the one RtcEngine.destroy() frees
        val intent = talkIntent(liveId, VideoChatViewActivity::class.java)
        controller = launch(VideoChatViewActivity::class.java, intent)
        activity = controller.get()
    }

    @After
    fun tearDown() {
        checker.leave()
        cast.leave()
        // Only tests that opened the screen have a controller to destroy.
        if (::controller.isInitialized) controller.destroy()
        assertNoCrash()
    }

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The tag of the first remote video view, or null when no remote view is shown.
     */
    private fun remoteVideoUid() = activity.findViewById<FrameLayout>(R.id.remote_video_view_container).getChildAt(0)?.tag

    @Test
    fun identityCheckShowsTheCheckerAndEndsWithAccept() {
        open()
        // Before KYC the screen shows the queue position for the identity check, and the local
        // camera preview is the container's only child.
        assertEquals("本人認証まで2 番目", activity.text(R.id.kyc_wait_info_text))
        assertEquals(1, activity.findViewById<FrameLayout>(R.id.local_video_view_container).childCount)

        checker.join("kyc-L103")
        // The checker's video appears once it joins the kyc channel.
        waitFor("checker's video") { remoteVideoUid() == activity.KYC_UID }
        assertTrue(visible(R.id.doingKYCTextView))
        assertFalse(visible(R.id.waitTimeLabel))

        // accept followed by the live id ends KYC: the screen switches to the queue view, clears
        // the checker's video and keeps both channels, kyc first.
        checker.send("acceptL103")
        waitFor("queue view") { activity.text(R.id.number_wait_label) == "3 番目" }
        assertTrue(activity.finishKYC)
        assertTrue(visible(R.id.for_user_view))
        assertFalse(visible(R.id.doingKYCTextView))
        assertEquals("あなたの順番まで約4分", activity.text(R.id.wait_info_label))
        assertEquals(null, remoteVideoUid())
        assertEquals("kyc-L103", activity.rtcChannel1!!.channelId())
        assertEquals("ch-L103", activity.rtcChannel2!!.channelId())
    }

    @Test
    fun checkerLeavingOrMutingClearsTheirVideo() {
        open()
        checker.join("kyc-L103")
        waitFor("checker's video") { remoteVideoUid() == activity.KYC_UID }
        checker.engine.muteLocalVideoStream(true)
        // Muting hides the remote view (GONE) rather than removing it; leaving the channel removes
        // it.
        waitFor("muted") { activity.findViewById<FrameLayout>(R.id.remote_video_view_container).getChildAt(0).visibility == View.GONE }
        checker.engine.leaveChannel()
        waitFor("checker gone") { remoteVideoUid() == null }
    }

    @Test
    fun peerCommandsEndTheTalkWithTheirStatus() {
        for ((i, status) in listOf("decline", "pending", "forced_termination", "kyc_again", "fraud").withIndex()) {
            // Every round after the first destroys the previous screen before opening a new one.
            if (i > 0) controller.destroy()
            open()
            // A command for another live id is ignored; only the L103 suffix ends this talk, with
            // the command's status returned as LEAVE_STATUS.
            checker.send("${status}L999")
            assertFalse(activity.isFinishing)
            checker.send("${status}L103")
            waitFor(status) { activity.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            assertEquals(status, shadowOf(activity).resultIntent.getStringExtra("LEAVE_STATUS"))
        }
    }

    @Test
    fun castJoiningSwitchesChannelsAndTheCountdownEndsTheTalk() {
        // A duration of 3 on the fourth live of the first event makes the countdown short enough
        // to end within the test.
        ApiServer.data.getAsJsonArray("events")[0].asJsonObject.getAsJsonArray("lives")[3].asJsonObject.addProperty("duration", 3)
        open()
        checker.send("acceptL103")
        waitFor("queue view") { activity.finishKYC && visible(R.id.for_user_view) }

        // The cast joining the main channel hides the queue and shows the cast's video.
        cast.join("ch-L103")
        waitFor("cast's video") { remoteVideoUid() == activity.CAST_UID }
        assertFalse(visible(R.id.for_user_view))
        // The remaining time shows, in red, only in the final seconds.
        waitFor("last seconds in red") { visible(R.id.remaining_time_text_view) }
        assertEquals(android.graphics.Color.RED, activity.findViewById<TextView>(R.id.remaining_time_text_view).currentTextColor)
        waitFor("end of talk") { activity.isFinishing }
        assertEquals(0, activity.countDownTime)
    }

    @Test
    fun talkWhoseEndHasPassedEndsAtOnce() {
        ApiServer.data.getAsJsonArray("events")[0].asJsonObject.getAsJsonArray("lives")[3].asJsonObject.addProperty("duration", 1)
        // the talk was started at an earlier entry and its second is over
        APIClient.fetchTalkInfo("L103")
        // Two real seconds pass the one-second duration set above, so when the cast joins the
        // countdown is already at 0 and the screen finishes.
        Thread.sleep(2000)
        open()
        checker.send("acceptL103")
        waitFor("queue view") { activity.finishKYC && visible(R.id.for_user_view) }
        cast.join("ch-L103")
        waitFor("end of talk") { activity.isFinishing }
        assertEquals(0, activity.countDownTime)
    }

    @Test
    fun channelMessagesUpdateTheQueue() {
        val lives = ApiServer.data.getAsJsonArray("events")[0].asJsonObject.getAsJsonArray("lives")
        open()
        // Broadcasts go to the event's channel, and each named message updates the matching number
        // on the screen.
        checker.broadcast("E100", "kyc_wait")
        checker.broadcast("E100", "number_wait")
        waitFor("kyc and queue numbers") {
            activity.text(R.id.kyc_wait_info_text) == "本人認証まで2 番目" && activity.text(R.id.number_wait_label) == "3 番目"
        }
        // Closing lives[1] moves this user from third to second, with the wait shown as about two
        // minutes.
        lives[1].asJsonObject.addProperty("close_time", "2020-01-01 00:00:00")
        checker.broadcast("E100", "number_and_info")
        waitFor("queue moves") { activity.text(R.id.number_wait_label) == "2 番目" && activity.text(R.id.wait_info_label) == "約2分" }
        // Closing lives[2] makes the user first and brings up the before-start alert.
        lives[2].asJsonObject.addProperty("close_time", "2020-01-01 00:00:00")
        checker.broadcast("E100", "wait_info")
        waitFor("start notice") { activity.beforeStartAlert?.isShowing == true }
        assertEquals("1 番目", activity.text(R.id.number_wait_label))

        // stop is ignored until KYC ends; after accept it shows the pause notice, and restart
        // hides it again.
        checker.broadcast("E100", "stop")
        assertFalse("no pause notice before KYC ends", visible(R.id.stopTextView))
        checker.send("acceptL103")
        waitFor("KYC done") { activity.finishKYC }
        checker.broadcast("E100", "stop")
        waitFor("pause notice") { visible(R.id.stopTextView) }
        checker.broadcast("E100", "restart")
        waitFor("pause over") { !visible(R.id.stopTextView) }
    }

    @Test
    fun informationQueueShowsForInformationLives() {
        open("L104")
        assertEquals("インフォメーションまで2 番目", activity.text(R.id.kyc_wait_info_text))
        // For an information live the queue text names the information step; information_wait_text
        // shows the number without the suffix that information_wait adds.
        checker.broadcast("E100", "information_wait_text")
        waitFor("information wait text") { activity.text(R.id.kyc_wait_info_text) == "インフォメーションまで2" }
        checker.broadcast("E100", "information_wait")
        waitFor("information wait") { activity.text(R.id.kyc_wait_info_text) == "インフォメーションまで2 番目" }
    }

    @Test
    fun engineErrorsEndTheTalkAndArePosted() {
        open()
        // The handler is built directly on the activity so that engine callbacks can be fed by
        // hand.
        val handler = VideoChatViewActivity.RtcEventHandler(activity)
        // These two calls must end in no alert.
        handler.onError(18)
        handler.onConnectionStateChanged(5, 1)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(null, alert()?.findViewById<TextView>(android.R.id.message)?.text)

        // Reason 2 posts a Connection-Interrupted log with the reason and shows the
        // unstable-network toast, still with no alert.
        handler.onConnectionStateChanged(5, 2)
        waitFor("log of the interruption") { ApiServer.liveLogs.any { it["error"] == "Connection-Interrupted" && it["reason"] == "2" } }
        assertEquals(activity.networkUnstableMessage, ShadowToast.getTextOfLatestToast())
        assertEquals(null, alert())

        // Error 17 posts a log naming the code and the live, shows the connection error alert, and
        // its OK finishes the screen.
        handler.onError(17)
        waitFor("error alert") { alert() != null }
        assertEquals("接続エラー", shadowOf(alert() as android.app.AlertDialog).title)
        waitFor("error log") { ApiServer.liveLogs.any { it["error"] == "Other-error-errorCode-17" && it["live_id"] == "L103" } }
        clickAlertButton()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun connectionFailuresGoThroughHandleError() {
        open()
        val handler = VideoChatViewActivity.RtcEventHandler(activity)
        // Each failure is logged under its own name, built from state and reason; onConnectionLost
        // logs Connection-Lost.
        handler.onConnectionStateChanged(5, 3)
        handler.onConnectionStateChanged(5, 4)
        handler.onConnectionLost()
        waitFor("three logs") {
            listOf("Connection-BannedByServer-state-5-reason-3", "Connection-JoinFailed-state-5-reason-4", "Connection-Lost")
                .all { error -> ApiServer.liveLogs.any { it["error"] == error } }
        }
    }
}
