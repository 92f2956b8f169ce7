/*
 * Home screen for a signed-in user. onCreate wires the drawer and the buy button, checks camera
 * and microphone access, and starts two token fetches whose callbacks load the screen. Choosing a
 * live stores its id, can run Agora's last-mile probe first, and then fetches tokens again for
 * EnterLiveRoomCallback with a low-quality flag. The talk screen's result shows at most one status
 * alert, and every return from it reloads the list.
 */
package jp.fendano

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.view.menu.ActionMenuItemView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.amazonaws.mobile.client.AWSMobileClient
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import jp.fendano.response.LiveMineApiResponse
import jp.fendano.services.BaseActivity
import jp.fendano.util.isWifiConnected
import jp.fendano.util.withLIVEHost
import org.jetbrains.anko.alert

/**
 * The user's booked lives. The list, its settings and the drawer header load with the Cognito
 * tokens; a live is entered through moveToVideoView and its talk screen answers in
 * onActivityResult.
 */
class UserLiveListActivity : BaseActivity() {
    var apiResult: LiveMineApiResponse? = null
    var LiveListAdapter: UserLiveListAdapter? = null
    var token: String? = null
    /**
     * Delay in milliseconds before the reload button comes back; with the default of 0 it returns
     * on the main thread's next turn.
     */
    var disableReloadButtonTime: Long = 0

    /**
     * These messages are shown by onActivityResult, one for each LEAVE_STATUS, and stay empty
     * until assigned.
     */
    var information_text = ""
    var forced_termination_text = ""
    var kyc_again_text = ""
    var pending_text = ""
    var fraud_text = ""
    var background_after_kyc_text = ""

    /**
     * Quality thresholds used by networkTest. Example: with min 3 and max 1, a result of 4 is
     * refused, 2 enters with low video and 1 enters normally. With both at 0, any result above 0
     * is refused.
     */
    var maxAcceptNetworkQuality = 0
    var minAcceptNetworkQuality = 0
    var recommend4Gmessage = ""
    /**
     * isRecommend4G gates the Wi-Fi hint in show4GRecommentAlert; recommend4Gmessage is that
     * hint's text.
     */
    var isRecommend4G = false
    var isRecommend4GeachLive = false
    var enableNetworkTest = false
    /**
     * When true, moveToVideoView runs the network probe before entering instead of entering at
     * once.
     */
    var enableNetworkTestBeforeEnterLive = false
    /**
     * Both flags are refreshed by checkPermissions when the screen is created and after each
     * permission answer.
     */
    var isPermitAudio = false
    var isPermitCamera = false

    /**
     * Request code for the talk screen; onActivityResult ignores results that carry any other
     * code.
     */
    val videoRequestCode = 1
    private val permissionRequestCode = 2

    /**
     * Engine created only for the network probe; destroyAgora clears it.
     */
    private var mRtcEngine: RtcEngine? = null
    /**
     * The live chosen in moveToVideoView. It is kept because the probe answers later, and
     * enterLiveRoom requires it to be set.
     */
    private var selectedLiveId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_live_list)

        // The drawer handler keeps this intent for its logout step.
        val loginIntent = Intent(this, LoginAmplifyActivity::class.java)
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(NavigationItemSelectedHandler(this, loginIntent))

        findViewById<View>(R.id.buttonLiveBuy).setOnClickListener { openWebInChrome(withLIVEHost) }
        checkPermissions()

        // Both fetches start at once, and nothing orders their callbacks relative to each other.
        AWSMobileClient.getInstance().getTokens(LoadDataCallback(this))
        AWSMobileClient.getInstance().getTokens(LoadUserInfoDataCallback(this))
    }

    private fun checkPermissions() {
        isPermitCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        isPermitAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Both permissions are requested together even if one is already granted, and the answer
        // comes back in onRequestPermissionsResult.
        if (!isPermitCamera || !isPermitAudio) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), permissionRequestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // The flags are re-read from the system instead of grantResults, and checkPermissions
            // asks again if either is still missing.
            checkPermissions()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.user_live_list, menu)
        return true
    }

    // 更新ボタン: 押してから disableReloadButtonTime ミリ秒は押せない
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every item other than reload falls through to the base class.
        if (item.itemId != R.id.reload) {
            return super.onOptionsItemSelected(item)
        }
        val reloadButton = findViewById<ActionMenuItemView>(R.id.reload)
        reloadButton.isEnabled = false
        Handler().postDelayed(ReloadButtonEnabler(reloadButton), disableReloadButtonTime)
        // reload shows the progress dialog and fetches tokens for UserLiveListCallback.
        reload()
        return true
    }

    private fun reload() {
        showProgressDialog()
        AWSMobileClient.getInstance().getTokens(UserLiveListCallback(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the talk screen's result is handled here.
        if (requestCode != videoRequestCode) {
            return
        }
        // A result other than RESULT_OK, or a missing or unknown LEAVE_STATUS, shows no alert. For
        // example, "kyc_again" shows kyc_again_text set up by IdentityErrorAlert.
        if (resultCode == RESULT_OK) {
            when (data?.getStringExtra("LEAVE_STATUS")) {
                "pending" -> alert(pending_text, null, HoldAlert).show()
                "fraud" -> alert(fraud_text, null, MisconductDialog).show()
                "kyc_again" -> alert(kyc_again_text, null, IdentityErrorAlert).show()
                "decline" -> alert(information_text, null, IdentityErrorDialog).show()
                "forced_termination" -> alert(forced_termination_text, null, ViolationAlert).show()
            }
        }
        // The list reloads after every return from the talk screen, whatever the result.
        reload()
    }

    /**
     * Can be called from any thread. It prints the exception, then closes the progress dialog and
     * shows a fixed alert on the UI thread; the exception's own text never reaches the user.
     */
    fun handleError(e: Exception) {
        println("error: $e")
        runOnUiThread {
            hideProgressDialog()
            alert("エラーが発生しました。再度やり直してください。") {
                title = "エラー"
                positiveButton("OK", AlertDismissListener)
            }.show()
        }
    }

    /**
     * Starting point for entering a live. The id is stored first because the probe's answer
     * arrives later in a callback.
     */
    fun moveToVideoView(liveId: String) {
        selectedLiveId = liveId
        if (enableNetworkTestBeforeEnterLive) {
            networkTest(true)
        } else {
            enterLiveRoom(false)
        }
    }

    private fun enterLiveRoom(isLowVideoQuality: Boolean) {
        showProgressDialog()
        // The !! throws if no live was chosen; the quality flag passes through to
        // EnterLiveRoomCallback along with the live id.
        AWSMobileClient.getInstance().getTokens(EnterLiveRoomCallback(this, selectedLiveId!!, isLowVideoQuality))
    }

    /**
     * Agora's last-mile probe: worse than minAcceptNetworkQuality cannot hold a talk, worse than
     * maxAcceptNetworkQuality enters with low video quality.
     */
    fun networkTest(isBeforeEnterLive: Boolean) {
        // Any earlier probe engine is destroyed first, so at most one probe runs.
        destroyAgora()
        mRtcEngine = RtcEngine.create(baseContext, VideoChatViewActivity.AGORA_APP_ID, object : IRtcEngineEventHandler() {
            override fun onLastmileQuality(quality: Int) {
                // The result is handled on the UI thread, and the engine is destroyed on the first
                // result, so each probe gives one answer.
                runOnUiThread {
                    destroyAgora()
                    // A higher value means worse quality: above min the talk is refused, otherwise
                    // before entering the choice is between low video (above max) and normal
                    // video. After entering, a passing result only leads to the Wi-Fi hint.
                    if (quality > minAcceptNetworkQuality) {
                        alert("通信環境が不安定なため、ビデオ通話ができません。通信環境の良い場所で再度お試しください。") {
                            title = "通信エラー"
                            positiveButton("OK", AlertDismissListener)
                        }.show()
                    } else if (isBeforeEnterLive) {
                        enterLiveRoom(quality > maxAcceptNetworkQuality)
                    } else {
                        show4GRecommentAlert()
                    }
                }
            }
        })
        // Starts the probe; its results arrive in onLastmileQuality above.
        mRtcEngine!!.enableLastmileTest()
    }

    fun show4GRecommentAlert() {
        runOnUiThread {
            // The hint appears only when isRecommend4G is on and the phone is on Wi-Fi; otherwise
            // nothing is shown.
            if (isRecommend4G && isWifiConnected(this)) {
                alert(recommend4Gmessage) {
                    title = "推奨環境は「4G」"
                    positiveButton("OK", AlertDismissListener)
                }.show()
            }
        }
    }

    /**
     * The field is cleared before the static destroy, and with no engine nothing happens, so
     * repeated calls from the probe and onDestroy do not destroy twice.
     */
    fun destroyAgora() {
        if (mRtcEngine != null) {
            mRtcEngine = null
            RtcEngine.destroy()
        }
    }

    fun openWebInChrome(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The com.android.chrome package is preferred; if nothing resolves for it, the package is
        // cleared so any browser can open the link.
        intent.setPackage("com.android.chrome")
        if (intent.resolveActivity(packageManager) == null) {
            intent.setPackage(null)
        }
        startActivity(intent)
    }

    override fun onDestroy() {
        // Releases the probe engine if a test was still running when the screen closed.
        destroyAgora()
        super.onDestroy()
    }
}
