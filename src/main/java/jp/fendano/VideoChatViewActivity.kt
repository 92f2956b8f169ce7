/*
 * Runs one user's video talk for a live. onCreate reads the intent extras, shows the wait text and
 * cast image, and starts the engine with the local camera in the KYC channel. It then logs into
 * RTM and joins the event's channel. While finishKYC is true, leaving a channel makes
 * RtcEventHandler show the queue and call joinMultiChannel, which joins the KYC and talk channels
 * on the same engine. The open create* and talkInfoTask hooks let a subclass swap handlers, and
 * handleError logs in the background and ends the screen from its alert.
 */
package jp.fendano

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.squareup.picasso.Picasso
import io.agora.rtc.Constants
import io.agora.rtc.IRtcChannelEventHandler
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcChannel
import io.agora.rtc.RtcEngine
import io.agora.rtc.VideoCanvas
import io.agora.rtc.models.ChannelMediaOptions
import io.agora.rtm.RtmChannel
import io.agora.rtm.RtmChannelListener
import io.agora.rtm.RtmChannelMember
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmClientListener
import io.agora.rtm.RtmMessage
import java.util.Date
import java.util.Timer
import jp.fendano.api.APIClient
import jp.fendano.services.BaseActivity
import kotlin.concurrent.thread
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert

/**
 * The talk screen. It waits in the identity check (KYC) channel until the checker accepts, then
 * waits in the queue of the live's event and talks with the cast in the talk channel until the
 * countdown ends. Peer commands come by RTM and end the screen with a LEAVE_STATUS result.
 */
open class VideoChatViewActivity : BaseActivity() {
    companion object {
        /**
         * App id used both here and by the list screen's network probe.
         */
        const val AGORA_APP_ID = "fendano"
    }

    /**
     * Fixed uids: RtcEventHandler reacts to leaving and video muting only from the KYC and
     * information uids.
     */
    val KYC_UID = 1
    val INFORMATION_UID = 2
    val CAST_UID = 3

    lateinit var liveId: String
    lateinit var eventId: String
    lateinit var channelName: String
    private var userId: String? = null
    /**
     * Name of the KYC channel. It is joined first by the engine and later again as rtcChannel1.
     */
    private var channelKYC: String = ""
    var castImage: String? = null
    /**
     * Countdown state, reset by setupRemoteVideoForCast before each cast's talk info is fetched.
     */
    var endTIme: String? = null
    var countDownTime: Int? = null
    var nowDate: Date? = null
    var timer: Timer? = null
    /**
     * Gates onLeaveChannel: only while this is true does leaving a channel move the user into the
     * queue.
     */
    var finishKYC = false
    /**
     * Read from the intent; it decides which wait count the opening text shows.
     */
    var informationCenter = false
    /**
     * Set when remote audio starts, and nothing in this class clears it.
     */
    var isStarted = false
    /**
     * Dismissed as soon as a cast's video appears.
     */
    var beforeStartAlert: AlertDialog? = null
    /**
     * Shown as a toast by ConnectionStateRunnable for reason 2.
     */
    val networkUnstableMessage = "通信が不安定です。通信環境の良い場所でご利用ください。"

    var mRtcEngine: RtcEngine? = null
    /**
     * rtcChannel1 is the KYC channel and rtcChannel2 the talk channel, both created on mRtcEngine.
     */
    var rtcChannel1: RtcChannel? = null
    var rtcChannel2: RtcChannel? = null
    protected var rtmClient: RtmClient? = null
    /**
     * The event's RTM channel. The all-cast screen replaces it when eventId no longer matches.
     */
    protected var rtmChannel: RtmChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_chat_view)

        liveId = intent.getStringExtra("liveId")
        eventId = intent.getStringExtra("eventId")
        channelName = intent.getStringExtra("channelName")
        channelKYC = intent.getStringExtra("channelKYC")
        userId = intent.getStringExtra("userId")
        castImage = intent.getStringExtra("castImage")
        informationCenter = intent.getBooleanExtra("informationCenter", false)

        // 本人認証（またはインフォメーション）の待ち表示
        val waitInfo = findViewById<TextView>(R.id.kyc_wait_info_text)
        if (informationCenter) {
            // A missing count extra shows as 0; for example, a count of 3 puts 3 into the text.
            waitInfo.text = "インフォメーションまで${intent.getIntExtra("informationWaitCount", 0)} 番目"
        } else {
            waitInfo.text = "本人認証まで${intent.getIntExtra("kycWaitCount", 0)} 番目"
        }
        // Picasso loads the image in the background into the cast view.
        Picasso.get().load(castImage).into(findViewById<ImageView>(R.id.cast_image_view))

        // The engine and KYC channel start before RTM, so an RTM setup failure reaches handleError
        // with the camera already up.
        initAgoraEngineAndJoinChannel()
        createAndJoinChannel()
    }

    /**
     * These hooks are overridden by VideoUserAllCastViewActivity, and each call builds a new
     * handler.
     */
    protected open fun createRtcEventHandler(): IRtcEngineEventHandler = RtcEventHandler(this)

    protected open fun createRtmClientListener(): RtmClientListener = RtmListener(this)

    protected open fun createChannelListener(): RtmChannelListener = MyChannelListener(this)

    protected open fun createChannelEventHandler(): IRtcChannelEventHandler = ChannelEventHandler(this)

    // 自分のカメラを表示して本人認証のチャンネルに入る
    private fun initAgoraEngineAndJoinChannel() {
        mRtcEngine = RtcEngine.create(baseContext, AGORA_APP_ID, createRtcEventHandler())
        // Live broadcasting with the broadcaster role, so the user's camera is sent to the
        // channel.
        mRtcEngine!!.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
        mRtcEngine!!.setClientRole(Constants.CLIENT_ROLE_BROADCASTER)
        mRtcEngine!!.enableVideo()
        val localView = RtcEngine.CreateRendererView(baseContext)
        findViewById<FrameLayout>(R.id.local_video_view_container).addView(localView)
        // uid 0 in the canvas means the local user's own video.
        mRtcEngine!!.setupLocalVideo(VideoCanvas(localView, VideoCanvas.RENDER_MODE_HIDDEN, 0))
        // Joins with no token, empty info and uid 0, which lets the engine assign the uid.
        mRtcEngine!!.joinChannel(null, channelKYC, "", 0)
    }

    // RTMにログインしてイベントのチャンネルに入る
    private fun createAndJoinChannel() {
        try {
            rtmClient = RtmClient.createInstance(baseContext, AGORA_APP_ID, createRtmClientListener())
        } catch (e: Exception) {
            // If RTM cannot be created, the screen reports and stops here, and the KYC channel
            // stays joined until the alert's OK finishes the screen.
            handleError("RTM-Init-Failed")
            return
        }
        // Login, channel creation and join are sent back to back without waiting for the login's
        // answer.
        rtmClient!!.login(null, userId, RtmLoginCallback())
        rtmChannel = rtmClient!!.createChannel(eventId, createChannelListener())
        rtmChannel!!.join(JoinChannelCallback())
    }

    /**
     * After KYC: the KYC channel, published while waiting, and the talk channel, which the cast
     * joins.
     */
    fun joinMultiChannel() {
        // The KYC channel is joined again as an RtcChannel and published, so the camera keeps
        // going there; the talk channel below joins without publishing.
        rtcChannel1 = mRtcEngine!!.createRtcChannel(channelKYC)
        rtcChannel1!!.setRtcChannelEventHandler(createChannelEventHandler())
        rtcChannel1!!.joinChannel(null, "", 0, ChannelMediaOptions())
        rtcChannel1!!.publish()
        joinTalkChannel()
    }

    protected fun joinTalkChannel() {
        // Each call creates a new RtcChannel, so any previous talk channel must be left and
        // destroyed first, as joinNextChannel does.
        rtcChannel2 = mRtcEngine!!.createRtcChannel(channelName)
        rtcChannel2!!.setRtcChannelEventHandler(createChannelEventHandler())
        rtcChannel2!!.joinChannel(null, "", 0, ChannelMediaOptions())
    }

    fun setupRemoteVideo(uid: Int) {
        val container = findViewById<FrameLayout>(R.id.remote_video_view_container)
        // Old views are removed so only one remote view exists, and the uid tag lets
        // onRemoteUserVideoMuted find it later.
        container.removeAllViews()
        val surfaceView = RtcEngine.CreateRendererView(baseContext)
        surfaceView.tag = uid
        container.addView(surfaceView)
        mRtcEngine!!.setupRemoteVideo(VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, uid))
    }

    // キャストの映像を表示して残り時間のカウントダウンを始める
    fun setupRemoteVideoForCast(uid: Int) {
        // The countdown state is cleared before the fetch, so a previous cast's timer and end time
        // cannot carry over.
        setupRemoteVideo(uid)
        findViewById<ConstraintLayout>(R.id.for_user_view).visibility = View.INVISIBLE
        beforeStartAlert?.dismiss()
        timer?.cancel()
        countDownTime = null
        nowDate = null
        // A failed fetch starts no countdown, as an answer without end_time does.
        thread { runCatching(talkInfoTask()) }
    }

    /**
     * Talk-info hook; the all-cast screen returns TalkInfoFetcher instead.
     */
    protected open fun talkInfoTask(): () -> Unit = CastTalkInfoTask(this)

    fun onRemoteUserLeft() {
        findViewById<FrameLayout>(R.id.remote_video_view_container).removeAllViews()
    }

    fun onRemoteUserVideoMuted(uid: Int, muted: Boolean) {
        // findViewWithTag matches the uid that setupRemoteVideo set; if there is no such view,
        // nothing changes.
        val surfaceView = findViewById<FrameLayout>(R.id.remote_video_view_container).findViewWithTag<View>(uid)
        surfaceView?.visibility = if (muted) View.GONE else View.VISIBLE
    }

    open fun updateRemainTime() {
        // Open so a subclass can change how the remaining time is shown.
        RemainTimeUpdater(this).invoke()
    }

    /**
     * The API server's clock, read off the Date header of its answer.
     */
    fun getNowDateFromCDN(): Date? {
        return try {
            // This is a blocking network call, so it must run off the UI thread. Any failure, or a
            // missing Date header, gives null.
            APIClient.checkMode().headers().getDate("Date")
        } catch (e: Exception) {
            null
        }
    }

    fun showLongToast(message: String) {
        // Callable from any thread, because the toast is posted to the UI thread.
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }

    // エラーをログに送り、OKで画面を閉じる
    fun handleError(message: String) {
        println("handleError: $message")
        // The alert is shown directly, so this method must run on the UI thread, while the log
        // goes out on its own thread. userId may be null in this map.
        val parameters = mapOf("live_id" to liveId, "user_id" to userId, "error" to message)
        thread(block = PostLiveLogTask(parameters))
        alert("接続が切れました。もう一度入室してください。", null, errorDialog()).show()
    }

    /**
     * Setup for the error alert; here OK finishes the screen.
     */
    protected open fun errorDialog(): AlertBuilder<DialogInterface>.() -> Unit = {
        title = "接続エラー"
        positiveButton("OK") { finish() }
    }

    /**
     * Unlike handleError, this keeps the talk running, and with postLog false it only prints.
     * Example: reason 2 logs error Connection-Interrupted with state and reason added. A details
     * key such as error would replace the base value, because map plus keeps the right-hand entry.
     */
    fun handleErrorNoAlert(message: String, postLog: Boolean, details: Map<String, Any>) {
        println("handleErrorNoAlert: $message $details")
        if (postLog) {
            val param = mapOf("live_id" to liveId, "user_id" to (userId ?: ""), "error" to message) + details
            thread(block = HandleErrorNoAlertAction(param))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The countdown stops and RTM is released. RtcEngine.destroy is static, so it tears down
        // the engine whatever mRtcEngine holds.
        timer?.cancel()
        rtmClient?.release()
        RtcEngine.destroy()
    }

    /**
     * The event's RTM channel: each message text runs one queue update, network ones off the UI
     * thread.
     */
    class MyChannelListener(val activity: VideoChatViewActivity) : RtmChannelListener {
        override fun onMessageReceived(message: RtmMessage, fromMember: RtmChannelMember) {
            // A failed fetch leaves the queue as it is, as an answer without a body does.
            when (message.text) {
                "wait_info" -> thread { runCatching(OnMessageReceivedWaitInfo(this)) }
                "number_wait" -> thread { runCatching(OnMessageReceivedNumberWait(this)) }
                "number_and_info" -> thread { runCatching(OnMessageReceivedNumberAndInfo(this)) }
                "information_wait" -> thread { runCatching(OnMessageReceivedInformationWait(this)) }
                "information_wait_text" -> thread { runCatching(OnMessageReceivedInformationWaitText(this)) }
                "kyc_wait" -> thread { runCatching(OnMessageReceivedKycWait(this)) }
                "stop" -> activity.runOnUiThread(OnMessageReceivedStopShow(this))
                "restart" -> activity.runOnUiThread(OnMessageReceivedStopHide(this))
            }
        }
    }

    /**
     * Engine callbacks reach the screen through runOnUiThread before any view changes. The
     * Runnable classes get the activity through this handler's public field.
     */
    class RtcEventHandler(val activity : VideoChatViewActivity) : IRtcEngineEventHandler() {

        override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
            activity.runOnUiThread {
                // Only the starting state sets the flag; other states leave it unchanged.
                if (state == Constants.REMOTE_AUDIO_STATE_STARTING) {
                    activity.isStarted = true
                }
            }
        }

        /**
         * Any remote user joining hides both wait texts and shows the check-in-progress text.
         */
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
                // Only a voluntary quit by the KYC or information uid clears the remote view;
                // other reasons and other uids leave it in place.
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
            // Error 18 returns without any action; every other code is printed and ends the talk.
            if (err == 18) {
                return
            }
            println("Other-error-errorCode-$err")

            activity.runOnUiThread(ErrorRunnable(this,err))

        }

        override fun onConnectionStateChanged(state: Int, reason: Int) {
            // ConnectionStateRunnable takes reason before state, the reverse of this callback's
            // order.
            activity.runOnUiThread(ConnectionStateRunnable(this,reason,state))
        }

        override fun onConnectionLost() {
            activity.runOnUiThread (ConnectionLostRunnable(this))
        }

        override fun onLeaveChannel(stats: RtcStats?) {
            println("onLeaveChannel")
            // Leaving a channel once KYC is finished moves the user into the queue. The UI task
            // runs first, the wait info is fetched in the background with check_suspend, and the
            // multi-channel join starts without waiting for that fetch.
            if(activity.finishKYC){
                activity.runOnUiThread(LeaveChannelTask(this))
                thread {
                    val response = try {
                        APIClient.fetchWaitInfo(activity.liveId, activity.eventId, check_suspend = true)
                    } catch (e: Exception) {
                        // A failed fetch stops only this background update; joinMultiChannel below
                        // still runs.
                        return@thread
                    }
                    val result = response.body()
                    if (result != null) {
                        // Only this event's entry is read, and a body without it leaves the views
                        // unchanged.
                        if (result.result[activity.eventId] != null) {
                            val waitCount = result.result[activity.eventId]!!.wait_count
                            val waitTimeText = result.result[activity.eventId]!!.wait_base_text
                            println("waitCount: $waitCount")
                            println("waitTimeText: $waitTimeText")
                            activity.runOnUiThread {
                                // A true suspend shows the paused notice, and a false one does not
                                // hide a notice shown earlier.
                                if (result.suspend) {
                                    activity.findViewById<TextView>(R.id.stopTextView).visibility =
                                        View.VISIBLE
                                    activity.findViewById<TextView>(R.id.stopTextView).text =
                                        "一時中断中\nそのままお待ちください。"
                                }
                                // For example, a wait_count of 5 shows as "5 番目".
                                activity.findViewById<TextView>(R.id.number_wait_label).text =
                                    "$waitCount 番目"
                                activity.findViewById<TextView>(R.id.wait_info_label).text = waitTimeText
                                Picasso.get().load(activity.castImage)
                                    .into(activity.findViewById<ImageView>(R.id.cast_image_view))
                                // Swaps the KYC layout for the queue layout: the wait and check
                                // texts hide, the user view and beauty button show, and kycPDF
                                // hides.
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
                // Runs inside the callback itself, not on the UI thread, and in parallel with the
                // fetch above.
                activity.joinMultiChannel()
            }
        }

        override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
            if (uid != 0) {
                return
            }
        }

    }
}
