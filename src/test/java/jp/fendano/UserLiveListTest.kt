/*
 * Exercises the screen that lists the signed-in user's lives. It covers loading the list and the
 * user info, reload and its timed button lock, entry to a talk screen with network checks and
 * notices, the alerts after a talk ends, force-update notices and logout. Each test edits
 * ApiServer.data or its settings either before the screen loads or before the action that fetches
 * again. It then opens the screen through open(), taps rows or menu items and waits on the main
 * looper for alerts or started activities. Connectivity is faked through the shadow
 * ConnectivityManager to steer the app's network quality checks.
 */
package jp.fendano

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v7.view.menu.ActionMenuItemView
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import apiserver.ApiServer
import com.amazonaws.mobile.client.AWSMobileClient
import com.google.gson.JsonObject
import java.time.Duration
import jp.fendano.util.withLIVEHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Address open() signs in with by default; lives whose user_email equals it belong to this user's
 * list.
 */
private const val HANAKO = "hanako@example.com"
/**
 * Alert text expected when the network quality is worse than the accepted minimum.
 */
private const val CANNOT_TALK = "通信環境が不安定なため、ビデオ通話ができません。通信環境の良い場所で再度お試しください。"

@RunWith(RobolectricTestRunner::class)
class UserLiveListTest {
    @Before
    fun setUp() = freshServer()

    @After
    fun tearDown() = assertNoCrash()

    /**
     * The settings object in the server data; changes take effect at the app's next fetch.
     */
    private fun settings(): JsonObject = ApiServer.data.getAsJsonObject("settings")

    /**
     * Searches the lives of every event; first() throws if no live has the id, so a wrong id fails
     * the test.
     */
    private fun live(id: String): JsonObject = ApiServer.data.getAsJsonArray("events")
        .flatMap { it.asJsonObject.getAsJsonArray("lives") }.map { it.asJsonObject }.first { it["id"].asString == id }

    /** Signed in and registered, camera and microphone granted, the list and the user info loaded. */
    private fun open(email: String = HANAKO, permitted: Boolean = true): UserLiveListActivity {
        signedIn(email)
        // Without this grant the screen asks for the permissions instead, as
        // withoutPermissionsTheyAreRequestedAndNoNetworkTestRuns checks.
        if (permitted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val activity = launch(UserLiveListActivity::class.java).get()
        // Both waits are needed because the list and the user info arrive from separate requests.
        waitFor("the list") { activity.list.adapter != null }
        waitFor("the user info") { activity.header().findViewById<TextView>(R.id.emailTextView).text.isNotEmpty() }
        return activity
    }

    private fun Activity.header(): View = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

    private val UserLiveListActivity.list: ListView get() = findViewById(R.id.userLiveListView)

    /**
     * getView with no recycled view builds a fresh row from the adapter's current data on every
     * call.
     */
    private fun UserLiveListActivity.row(position: Int): View = list.adapter.getView(position, null, list)

    private fun UserLiveListActivity.tap(position: Int) {
        // Goes through performItemClick so that the list's item click listener runs as it would
        // for a real tap.
        list.performItemClick(row(position), position, list.adapter.getItemId(position))
    }

    private fun network(type: Int, subtype: Int = 0) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Replaces the active network with a connected one of the given type and subtype, which
        // the app's quality checks then read.
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED))
    }

    /**
     * Assumes the last alert is a framework AlertDialog; the cast fails for any other kind.
     */
    private fun alertTitle(): String = shadowOf(alert() as AlertDialog).title.toString()

    /** The talk screen started for result (request code 1), once it is. */
    private fun Activity.talkStarted(cls: Class<*>): Intent {
        var started: Intent? = null
        waitFor("start of ${cls.simpleName}") {
            // nextStartedActivityForResult pops the queue, so each started screen is read once,
            // and request code 1 is asserted for each.
            shadowOf(this).nextStartedActivityForResult?.also {
                assertEquals(1, it.requestCode)
                started = it.intent
            } != null
        }
        assertEquals(cls.name, started!!.component!!.className)
        return started!!
    }

    @Test
    fun showsMyLivesAsRowsAndSelectsTheNextOne() {
        // Marking L105 pending before open changes its row's button to the pending label, which is
        // checked at row 7.
        live("L105").addProperty("pending", true)
        val activity = open()
        fun cell(position: Int, id: Int) = activity.row(position).findViewById<TextView>(id).text.toString()

        assertEquals(8, activity.list.adapter.count)
        // Row 0 is the finished live, and its wait text is empty.
        assertEquals("終了", cell(0, R.id.enterLiveButton))
        assertEquals("", cell(0, R.id.alignTextView))
        // Row 1 is L103: cast name and live title are joined by a newline, and it has the enter
        // button and an in-progress wait text.
        assertEquals("星野あかり\n春の特典会 第2部", cell(1, R.id.castName))
        assertEquals("入室", cell(1, R.id.enterLiveButton))
        assertEquals("特典会まで\n開催中", cell(1, R.id.alignTextView))
        assertEquals("インフォ", cell(2, R.id.enterLiveButton))
        assertEquals("月島みお\n夏の特典会 第1部", cell(3, R.id.castName))
        assertEquals("違反行為", cell(3, R.id.enterLiveButton))
        // Row 3 is the banned live: its wait text is hidden but keeps its space (INVISIBLE, not
        // GONE).
        assertEquals(View.INVISIBLE, activity.row(3).findViewById<View>(R.id.alignTextView).visibility)
        // Row 4 is the all-cast live; only the part after the newline is compared.
        assertEquals("全員サイン会 1人目", cell(4, R.id.castName).substringAfter("\n"))
        assertEquals("対応保留", cell(7, R.id.enterLiveButton))
        // While the user has lives, the buy button stays hidden.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.buttonLiveBuy).visibility)
        // next_index 1 (L103, the first not finished) is selected
        waitFor("the next live selected") { activity.list.selectedItemPosition == 1 }
    }

    @Test
    fun drawerHeaderShowsNameAndEmailFromUserInfo() {
        signedIn()
        // only created: the user info arrives before the drawer is first laid out
        val activity = Robolectric.buildActivity(UserLiveListActivity::class.java).create().get()
        val header = activity.header()

        waitFor("the user in the drawer") { header.findViewById<TextView>(R.id.emailTextView).text.isNotEmpty() }
        assertEquals("山田花子", header.findViewById<TextView>(R.id.userNameTextView).text.toString())
        assertEquals(HANAKO, header.findViewById<TextView>(R.id.emailTextView).text.toString())
        // Waiting for the list as well lets the load that create() started answer before the test
        // ends.
        waitFor("the list") { activity.list.adapter != null }
    }

    @Test
    fun userWithoutLivesSeesTheBuyButton() {
        // This address owns no lives in the data, so the list is empty and the buy button shows.
        val activity = open("nolives@example.com")
        assertEquals(0, activity.list.adapter.count)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonLiveBuy).visibility)
        activity.click(R.id.buttonLiveBuy)
        val intent = activity.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The button opens withLIVEHost as an ACTION_VIEW URL.
        assertEquals(withLIVEHost, intent.dataString)
    }

    @Test
    fun forceUpdateAtLoadShowsTheNoticeAndOkOpensItsUrl() {
        // Set before launch so that the very first requests meet force_update.
        ApiServer.data.addProperty("min_app_version", 44)
        signedIn()
        val activity = launch(UserLiveListActivity::class.java).get()
        val message = "新しいバージョンのアプリが公開されています。アップデートしてからご利用ください。"
        // both the list and the user info answer with force_update
        waitFor("two notices") { ShadowDialog.getShownDialogs().count { it.isShowing } == 2 }
        assertEquals(message, dialogMessage())
        assertEquals("アップデートのお知らせ", alertTitle())
        // No adapter is set while the update is forced.
        assertNull(activity.list.adapter)

        // Each OK dismisses one notice and opens the update URL in a new task, so two clicks clear
        // both notices.
        repeat(2) {
            clickAlertButton()
            val intent = activity.nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://app.example/android/update", intent.dataString)
            assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
    }

    @Test
    fun reloadDisablesTheButtonReloadsTheListAndEnablesItAfterTheSetTime() {
        // A 5000 ms lock after reload; the looper's clock is advanced by hand below to test both
        // sides of it.
        settings().addProperty("disable_reload_button_time", 5000)
        val activity = open()
        val button = activity.findViewById<ActionMenuItemView>(R.id.reload)
        // Added after open, so only the reload can bring L201 in, raising the row count from 8 to
        // 9.
        live("L201").addProperty("user_email", HANAKO)

        assertTrue(shadowOf(activity).clickMenuItem(R.id.reload))
        assertFalse(button.isEnabled)
        waitFor("the reloaded list") { activity.list.adapter.count == 9 }
        // L201 comes in before the banned L202
        assertEquals("入室", activity.row(3).findViewById<TextView>(R.id.enterLiveButton).text.toString())
        // The progress dialog is closed once the reloaded list is in.
        assertFalse(activity.progressDialog.isShowing)

        // After another 4900 ms of looper time the button is still disabled, and 100 ms later it
        // is enabled, bracketing the 5000 ms setting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertFalse(button.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(button.isEnabled)
    }

    @Test
    fun forceUpdateOnReloadShowsTheNoticeAndKeepsTheList() {
        val activity = open()
        // Set after open, so the first load passed and only the reload meets force_update; L201 is
        // added as well, yet the list keeps its 8 rows.
        ApiServer.data.addProperty("min_app_version", 44)
        live("L201").addProperty("user_email", HANAKO)

        shadowOf(activity).clickMenuItem(R.id.reload)
        assertEquals("新しいバージョンのアプリが公開されています。アップデートしてからご利用ください。", dialogMessage())
        assertEquals(8, activity.list.adapter.count)
        clickAlertButton()
        assertEquals("https://app.example/android/update", activity.nextStarted()!!.dataString)
    }

    @Test
    fun reloadAndEnterWithoutASessionShowAnError() {
        val activity = open()
        // Signing out after the load leaves the screen without a session; reload and entry must
        // then both end in the generic error with no progress dialog left.
        AWSMobileClient.getInstance().signOut()
        shadowOf(activity).clickMenuItem(R.id.reload)
        // takeAlert dismisses the first error so that the second one can be awaited.
        assertEquals(GENERIC_ERROR, takeAlert())
        assertFalse(activity.progressDialog.isShowing)
        activity.tap(1)
        assertEquals(GENERIC_ERROR, takeAlert())
        assertFalse(activity.progressDialog.isShowing)
    }

    @Test
    fun enteringWhileTheServerIsDownShowsAnError() {
        val activity = open()
        // With the server down the entry fails: an error shows and no talk screen is started.
        ApiServer.down = true
        activity.tap(1)
        assertEquals(GENERIC_ERROR, dialogMessage())
        assertFalse(activity.progressDialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun rowTapEntersTheTalkWithTheLiveDetail() {
        val activity = open()
        activity.tap(1)

        val intent = activity.talkStarted(VideoChatViewActivity::class.java)
        // The extras come from live L103 in event E100 with cast C100; the channel names are the
        // live id with the ch- and kyc- prefixes.
        assertEquals("L103", intent.getStringExtra("liveId"))
        assertEquals("E100", intent.getStringExtra("eventId"))
        assertEquals("C100", intent.getStringExtra("castId"))
        assertEquals("ch-L103", intent.getStringExtra("channelName"))
        assertEquals("kyc-L103", intent.getStringExtra("channelKYC"))
        assertEquals("星野あかり", intent.getStringExtra("castName"))
        assertEquals("https://image.app.example/users/hanako.png", intent.getStringExtra("userImage"))
        // the live has no cast image of its own: the event's
        assertEquals("https://image.app.example/casts/C100.png", intent.getStringExtra("castImage"))
        // The default is true, so the extra must be present and false when no network test runs.
        assertFalse(intent.getBooleanExtra("isLowVideoQuality", true))
    }

    @Test
    fun enterButtonOfAnAllCastLiveOpensTheAllCastScreen() {
        val activity = open()
        // Clicking the row's own button also enters, and an all-cast live opens its own screen.
        activity.row(4).findViewById<Button>(R.id.enterLiveButton).performClick()

        val intent = activity.talkStarted(VideoUserAllCastViewActivity::class.java)
        assertEquals("L301", intent.getStringExtra("liveId"))
        assertEquals("ch-L301", intent.getStringExtra("channelName"))
    }

    @Test
    fun bannedOrFinishedLiveShowsTheErrorAndBannedOpensItsUrl() {
        val activity = open()
        activity.tap(3)
        // Row 3 is banned: OK on its alert opens the ban guide URL.
        assertEquals("利用規約違反のため、このトークには参加できません。", dialogMessage())
        assertEquals("お知らせ", alertTitle())
        clickAlertButton()
        val intent = activity.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://app.example/guide/ban", intent.dataString)

        // Row 0 is finished: it shows the same kind of alert, but OK starts nothing.
        activity.tap(0)
        assertEquals("このトークは終了しました。", dialogMessage())
        clickAlertButton()
        assertNull(activity.nextStarted())
    }

    @Test
    fun networkTestBeforeEnteringSetsLowVideoQuality() {
        // With the test before entry on, each tap measures the faked network against the accepted
        // quality, where a larger number is worse.
        settings().addProperty("enable_network_test_before_enter_live", true)
        val activity = open()

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS) // quality 3 > accept 2
        activity.tap(1)
        assertTrue(activity.talkStarted(VideoChatViewActivity::class.java).getBooleanExtra("isLowVideoQuality", false))

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE) // quality 2, not worse than accept 2
        activity.tap(1)
        assertFalse(activity.talkStarted(VideoChatViewActivity::class.java).getBooleanExtra("isLowVideoQuality", true))
    }

    @Test
    fun networkWorseThanTheMinimumBeforeEnteringShowsCannotTalk() {
        settings().addProperty("enable_network_test_before_enter_live", true)
        // The minimum is raised to 3, and EDGE gives quality 4, which is worse, so entry is
        // refused.
        settings().addProperty("min_accept_network_quality", 3)
        val activity = open()
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE) // quality 4

        activity.tap(1)
        assertEquals(CANNOT_TALK, dialogMessage())
        assertEquals("通信エラー", alertTitle())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun onWifiTheEachLive4gNoticeComesFirstAndEnterAnywayEnters() {
        // This notice on each entry applies only on Wi-Fi.
        settings().addProperty("is_recommend_4g_each_live", true)
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE)
        val activity = open()
        activity.tap(1)
        // Popping the started intent here keeps it from being taken for the later entry.
        activity.talkStarted(VideoChatViewActivity::class.java) // no notice on mobile

        network(ConnectivityManager.TYPE_WIFI)
        activity.tap(1)
        assertEquals("Wi-Fiの通信が不安定です。4G回線でのご利用をおすすめします。", dialogMessage())
        assertEquals("推奨環境は「4G」", alertTitle())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals("このまま入室", (alert() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // The positive button enters anyway, and the same live L103 starts.
        clickAlertButton()
        assertEquals("L103", activity.talkStarted(VideoChatViewActivity::class.java).getStringExtra("liveId"))
    }

    @Test
    fun backFromATalkShowsTheLeaveStatusAlertAndReloads() {
        val activity = open()
        activity.tap(1)
        val talk = activity.talkStarted(VideoChatViewActivity::class.java)
        // Each case holds the LEAVE_STATUS sent back, the settings key whose text the alert shows,
        // and the alert's title; decline uses information_text.
        val cases = listOf(
            Triple("pending", "pending_text", "保留"),
            Triple("fraud", "fraud_text", "不正行為"),
            Triple("kyc_again", "kyc_again_text", "本人確認エラー"),
            Triple("decline", "information_text", "本人確認エラー"),
            Triple("forced_termination", "forced_termination_text", "違反行為"))
        // Before each result one more of the user's lives is given to another address, so each
        // reload shows one row fewer: 7 after the first case, down to 3 after the fifth, then 2
        // after the cancel.
        val movedAway = listOf("L303", "L302", "L301", "L105", "L104", "L100")
        for ((i, case) in cases.withIndex()) {
            live(movedAway[i]).addProperty("user_email", "taro@example.com")
            shadowOf(activity).receiveResult(talk, Activity.RESULT_OK, Intent().putExtra("LEAVE_STATUS", case.first))
            // The status is passed as the failure message of these asserts, so a failure names its
            // case.
            assertEquals(case.first, settings()[case.second].asString, dialogMessage())
            assertEquals(case.first, case.third, alertTitle())
            // The reload runs while the alert is showing; the alert is clicked only after the row
            // count matches.
            waitFor("reload after ${case.first}") { activity.list.adapter.count == 7 - i }
            clickAlertButton()
        }

        live(movedAway[5]).addProperty("user_email", "taro@example.com")
        // A cancelled talk also reloads, but shows no alert.
        shadowOf(activity).receiveResult(talk, Activity.RESULT_CANCELED, null)
        waitFor("reload after a cancelled talk") { activity.list.adapter.count == 2 }
        assertNull(alert())
    }

    @Test
    fun badNetworkAtLoadShowsCannotTalk() {
        // The check at load, rather than before entry, shows the same error when quality 4 misses
        // the minimum of 3.
        settings().addProperty("enable_network_test", true)
        settings().addProperty("min_accept_network_quality", 3)
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE)
        open()

        assertEquals(CANNOT_TALK, dialogMessage())
        assertEquals("通信エラー", alertTitle())
    }

    @Test
    fun withoutNetworkTestOnWifiTheRecommend4gNoticeShows() {
        // Without the network test, is_recommend_4g alone brings up the 4G notice on Wi-Fi at
        // load.
        settings().addProperty("is_recommend_4g", true)
        network(ConnectivityManager.TYPE_WIFI)
        open()

        assertEquals("Wi-Fiの通信が不安定です。4G回線でのご利用をおすすめします。", dialogMessage())
        assertEquals("推奨環境は「4G」", alertTitle())
    }

    @Test
    fun withoutPermissionsTheyAreRequestedAndNoNetworkTestRuns() {
        settings().addProperty("enable_network_test", true)
        settings().addProperty("min_accept_network_quality", 3)
        // The same bad network as in the test at load, but without camera and microphone granted
        // the screen requests them and shows no alert.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE)
        val activity = open(permitted = false)

        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        assertNull(alert())
    }

    @Test
    fun logoutAsksThenClearsSavedDataSignsOutAndOpensLogin() {
        val activity = open()
        val prefs = activity.getSharedPreferences("DataSave", Context.MODE_PRIVATE)
        // A saved value that shows whether logout clears the preferences.
        prefs.edit().putString("isUserLogin", "true").commit()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu

        menu.performIdentifierAction(R.id.logout, 0)
        assertEquals("ログアウトしますか？", dialogMessage())
        // The negative button cancels: nothing starts and the value stays.
        clickAlertButton(DialogInterface.BUTTON_NEGATIVE)
        assertNull(activity.nextStarted())
        assertEquals("true", prefs.getString("isUserLogin", ""))

        menu.performIdentifierAction(R.id.logout, 0)
        assertEquals("ログアウト", alertTitle())
        clickAlertButton()
        // OK clears every preference, signs out so that reading tokens throws, and starts the
        // login screen.
        assertTrue(prefs.all.isEmpty())
        assertThrows(Exception::class.java) { AWSMobileClient.getInstance().tokens }
        assertEquals(LoginAmplifyActivity::class.java.name, activity.nextStarted()!!.component!!.className)
    }
}
