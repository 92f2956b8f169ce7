/*
 * Robolectric tests that run VideoUserAllCastViewActivity against ApiServer and peer objects. A
 * checker joins the identity-check channel, sends commands and broadcasts event messages, and two
 * casts join talk channels. Each test opens the activity for a live id, drives it through the
 * peers, the server's data or its down flag, and then polls with waitFor until views, fields or
 * ApiServer.liveLogs show the change. tearDown makes the peers leave before it destroys the
 * activity, and then checks that nothing crashed.
 */
package jp.fendano

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import apiserver.ApiServer
import com.amazonaws.mobile.client.AWSMobileClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoUserAllCastTest {
    private val checker = Peer(1)
    private val firstCast = Peer(3)
    private val secondCast = Peer(3)
    private lateinit var controller: ActivityController<VideoUserAllCastViewActivity>
    private lateinit var activity: VideoUserAllCastViewActivity

    @Before
    fun setUp() = freshServer()

    private fun open(liveId: String) {
        controller = launch(VideoUserAllCastViewActivity::class.java, talkIntent(liveId, VideoUserAllCastViewActivity::class.java))
        activity = controller.get()
    }

    @After
    fun tearDown() {
        listOf(checker, firstCast, secondCast).forEach { it.leave() }
        // controller is set only by open, so without this check a test that fails before opening
        // would throw here as well.
        if (::controller.isInitialized) controller.destroy()
        assertNoCrash()
    }

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The tag of the container's first child tells whose video is shown, and the tests compare it
     * with KYC_UID or CAST_UID; it is null when the container is empty.
     */
    private fun remoteVideoUid() = activity.findViewById<FrameLayout>(R.id.remote_video_view_container).getChildAt(0)?.tag

    @Test
    fun identityCheckAndPeerCommands() {
        open("L301")
        assertEquals("本人認証まで1 番目", activity.text(R.id.kyc_wait_info_text))
        checker.join("kyc-L301")
        waitFor("checker's video") { remoteVideoUid() == activity.KYC_UID && visible(R.id.doingKYCTextView) }
        checker.send("acceptL301")
        waitFor("queue view") { visible(R.id.for_user_view) && activity.text(R.id.number_wait_label) == "1 番目" }
        assertEquals("ch-L301", activity.rtcChannel2!!.channelId())

        // Each status gets a fresh activity: the previous one is destroyed and L301 reopened. Each
        // must finish with RESULT_OK and hand the status back as LEAVE_STATUS.
        for (status in listOf("decline", "pending", "forced_termination", "kyc_again", "fraud")) {
            controller.destroy()
            open("L301")
            checker.send("${status}L301")
            waitFor(status) { activity.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            assertEquals(status, shadowOf(activity).resultIntent.getStringExtra("LEAVE_STATUS"))
        }
    }

    @Test
    fun channelMessagesUpdateTheQueue() {
        // kyc_done is set to false explicitly because Found.el falls back to the event and
        // live_defaults. kycWait then counts 1 plus the earlier lives without kyc_done, which
        // gives the 2 expected below.
        val lives = ApiServer.data.getAsJsonArray("events")[2].asJsonObject.getAsJsonArray("lives")
        lives[1].asJsonObject.addProperty("kyc_done", false)
        open("L302")
        checker.broadcast("E300", "kyc_wait")
        checker.broadcast("E300", "number_wait")
        waitFor("numbers") { activity.text(R.id.kyc_wait_info_text) == "本人認証まで2 番目" && activity.text(R.id.number_wait_label) == "2 番目" }
        checker.broadcast("E300", "wait_info")
        waitFor("wait time") { activity.text(R.id.wait_info_label) == "約1分" }
        // A past close_time makes the first live finished, so waitInfo stops counting it ahead.
        // wait_count goes from 2 to 1, and the minutes (its duration in seconds rounded up) go
        // from 1 to 0.
        lives[0].asJsonObject.addProperty("close_time", "2020-01-01 00:00:00")
        checker.broadcast("E300", "number_and_info")
        waitFor("queue moves") { activity.text(R.id.number_wait_label) == "1 番目" && activity.text(R.id.wait_info_label) == "約0分" }

        checker.send("acceptL302")
        waitFor("KYC done") { activity.finishKYC }
        checker.broadcast("E300", "stop")
        waitFor("pause notice") { visible(R.id.stopTextView) }
        checker.broadcast("E300", "restart")
        waitFor("pause over") { !visible(R.id.stopTextView) }
    }

    @Test
    fun castsFollowOneAnotherUntilTheLast() {
        open("L302")
        checker.send("acceptL302")
        waitFor("talk channel") { activity.rtcChannel2?.channelId() == "ch-L302" }
        firstCast.join("ch-L302")
        waitFor("first cast's video") { remoteVideoUid() == activity.CAST_UID }
        // ApiServer.unit answers with the live after the current one in the event's list, along
        // with its channel and event id.
        waitFor("next cast", 15000) { activity.liveId == "L303" }
        assertEquals("ch-L303", activity.channelName)
        assertEquals("E300", activity.eventId)
        waitFor("next channel") { activity.rtcChannel2?.channelId() == "ch-L303" && remoteVideoUid() == null }
        assertFalse(visible(R.id.remaining_time_text_view))
        assertFalse(activity.isFinishing)

        secondCast.join("ch-L303")
        waitFor("second cast's video") { remoteVideoUid() == activity.CAST_UID }
        // When the current live is the last in its event, unit answers with a null result, and the
        // activity is expected to finish instead of moving on.
        waitFor("end after the last cast", 15000) { activity.isFinishing }
    }

    /**
     * Runs cause once the countdown has started. The activity must then show the 接続エラー alert and
     * finish when its button is clicked.
     */
    private fun nextCastUnreachableAfter(cause: () -> Unit) {
        open("L302")
        checker.send("acceptL302")
        waitFor("talk channel") { activity.rtcChannel2?.channelId() == "ch-L302" }
        firstCast.join("ch-L302")
        waitFor("countdown") { activity.countDownTime != null }
        cause()
        waitFor("error alert", 15000) { alert() != null }
        assertEquals("接続エラー", shadowOf(alert() as android.app.AlertDialog).title)
        clickAlertButton()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun serverDownWhenACastEndsShowsTheConnectionError() = nextCastUnreachableAfter { ApiServer.down = true }

    @Test
    fun sessionLostWhenACastEndsShowsTheConnectionError() = nextCastUnreachableAfter { AWSMobileClient.getInstance().signOut() }

    @Test
    fun engineErrorsEndTheTalk() {
        open("L301")
        // The handler is built directly around the activity and fed raw state, reason and error
        // numbers, which reappear in the logged error names.
        val handler = VideoUserAllCastViewActivityRtcEventHandler(activity)
        handler.onConnectionStateChanged(5, 2)
        waitFor("interruption log") { ApiServer.liveLogs.any { it["error"] == "Connection-Interrupted" } }
        assertEquals(activity.networkUnstableMessage, ShadowToast.getTextOfLatestToast())
        handler.onConnectionStateChanged(5, 3)
        handler.onConnectionStateChanged(5, 4)
        handler.onConnectionLost()
        handler.onError(17)
        // Each log is the form posted to POST /v1/livelog/android, which ApiServer stores as a
        // map. All four must arrive, in any order.
        waitFor("error logs") {
            listOf("Connection-BannedByServer-state-5-reason-3", "Connection-JoinFailed-state-5-reason-4", "Connection-Lost", "Other-error-errorCode-17")
                .all { error -> ApiServer.liveLogs.any { it["error"] == error } }
        }
        assertEquals("接続エラー", shadowOf(alert() as android.app.AlertDialog).title)
        clickAlertButton()
        assertTrue(activity.isFinishing)
    }
}
