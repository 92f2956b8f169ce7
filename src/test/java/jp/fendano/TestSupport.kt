/*
 * Shared helpers for the app's Robolectric tests: they reset the API server and dialog records,
 * sign a user in through AWSMobileClient, launch activities and drive the main looper until an
 * expected state appears. Every test calls freshServer first, because alert() reads ShadowDialog's
 * record of shown dialogs and assertNoCrash reads the crash list that freshServer installs.
 * waitFor is the polling loop that waitStarted and dialogMessage build on. takeAlert dismisses
 * what it read, so the next call waits for a new alert. Asynchronous Cognito calls become blocking
 * through await.
 */
package jp.fendano

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import apiserver.ApiServer
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.SignInResult
import com.amazonaws.mobile.client.results.SignUpResult
import com.squareup.picasso.PicassoProvider
import jp.fendano.api.APIClient
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Password shared by every account that account() creates and signedIn() uses.
 */
const val PASSWORD = "secret1"
/**
 * Text of the alert the app shows when a call fails; tests compare alert messages with it.
 */
const val GENERIC_ERROR = "エラーが発生しました。再度やり直してください。"

/**
 * The API stand-in with its data file as shipped, and no dialogs left from an earlier test; from
 * now on exceptions that end a thread are recorded (see [assertNoCrash]). Robolectric does not
 * create the manifest's providers at start, so Picasso's is made here.
 */
fun freshServer() {
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    ApiServer.start()
    ApiServer.reset()
    ShadowDialog.reset()
    crashes.clear()
    // The handler is process-wide and is set again for each test; it records rather than rethrows,
    // so a failure on a background thread only surfaces when assertNoCrash runs.
    Thread.setDefaultUncaughtExceptionHandler { _, e ->
        e.printStackTrace()
        crashes.add(e)
    }
}

/**
 * Synchronized because the handler adds from whichever thread died, while the test thread reads
 * the list.
 */
private val crashes: MutableList<Throwable> = Collections.synchronizedList(mutableListOf())

/** Fails if a thread ended with an exception since [freshServer]: on a device that would crash the app. */
fun assertNoCrash() {
    // Only the first recorded exception is rethrown, as the cause; any later ones were only
    // printed by the handler.
    crashes.firstOrNull()?.let { throw AssertionError("a thread crashed", it) }
}

/**
 * Runs the main looper, a frame (16 ms of its clock) at a time, until [condition] holds;
 * background threads of the app go on meanwhile.
 */
fun waitFor(what: String = "condition", timeoutMs: Long = 10000, condition: () -> Boolean) {
    // The deadline is in wall-clock time, so the timeout does not depend on how far the looper's
    // clock has been moved.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Advancing the paused main looper runs its due messages and timers, so the condition is
        // never checked before at least one frame has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        // The real sleep lets app threads such as network callbacks make progress between frames.
        Thread.sleep(20)
    }
}

/**
 * Turns a callback API into a blocking call: whichever callback fires stores its value and
 * releases the latch.
 */
fun <R> await(call: (Callback<R>) -> Unit): R? {
    val latch = CountDownLatch(1)
    var result: R? = null
    var error: Exception? = null
    call(object : Callback<R> {
        override fun onResult(r: R) {
            result = r
            latch.countDown()
        }

        override fun onError(e: Exception) {
            error = e
            latch.countDown()
        }
    })
    // If neither callback fires within ten seconds, the wait just ends and null is returned.
    latch.await(10, TimeUnit.SECONDS)
    // An error delivered to onError is rethrown on the calling thread.
    error?.let { throw it }
    return result
}

/** A Cognito account (confirmed at sign-up, which mails one code), made once per address. */
fun account(email: String, password: String = PASSWORD) {
    val client = AWSMobileClient.getInstance()
    try {
        // Signing up an address that already exists fails, and the catch discards that, so a
        // second call for the same address just returns.
        await<SignUpResult> { cb -> client.signUp(email, password, mapOf("email" to email, "given_name" to "花子", "family_name" to "山田"), null, cb) }
    } catch (e: Exception) {
    }
}

/** Signed in and registered at the API, as the login screen leaves a user. */
fun signedIn(email: String = "hanako@example.com") {
    // Order matters: the account must exist before sign-in, and the register call needs the ID
    // token that sign-in produces.
    account(email)
    await<SignInResult> { cb -> AWSMobileClient.getInstance().signIn(email, PASSWORD, null, cb) }
    APIClient.postRegister(AWSMobileClient.getInstance().tokens.idToken.tokenString, mapOf("test" to "test"))
}

/**
 * setup() takes the activity through create, start and resume before returning the controller; a
 * null intent is replaced by an empty one.
 */
fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(cls, intent ?: Intent()).setup()

fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/**
 * Each call pops one intent from the shadow's queue of started activities, so reading it also
 * consumes it.
 */
fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

/** The next activity this one starts (permission requests aside). */
fun Activity.waitStarted(cls: Class<*>): Intent {
    var intent: Intent? = null
    waitFor("start of ${cls.simpleName}") {
        intent = nextStarted()
        // Intents without a component are drained and skipped; the loop stops at the first
        // explicit intent or when the queue is empty.
        while (intent != null && intent!!.component == null) intent = nextStarted()
        intent != null
    }
    // A different explicit start fails at once instead of waiting on.
    if (intent!!.component?.className != cls.name) throw AssertionError("started ${intent!!.component} instead of $cls")
    return intent!!
}

/** The message of the alert shown last (progress dialogs aside), once one shows. */
fun dialogMessage(): String {
    waitFor("an alert") { alert() != null }
    return alert()!!.findViewById<TextView>(android.R.id.message).text.toString()
}

/**
 * Picks the most recent dialog that is still showing, skipping ProgressDialogs so a loading
 * spinner never hides the alert under test.
 */
fun alert(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it !is ProgressDialog && it.isShowing }

fun clickAlertButton(which: Int = DialogInterface.BUTTON_POSITIVE) {
    val dialog = alert()!!
    // Both the framework and the support-library AlertDialog are accepted, since the app may show
    // either.
    val button: Button = when (dialog) {
        is android.app.AlertDialog -> dialog.getButton(which)
        is android.support.v7.app.AlertDialog -> dialog.getButton(which)
        else -> throw AssertionError("not an alert: $dialog")
    }
    button.performClick()
    // Idling runs what the click posted, such as dismissal and the button's follow-up, before the
    // caller checks the results.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The app's "DataSave" preferences. */
fun prefs(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", Context.MODE_PRIVATE)

/** The message of the next alert, which is then closed so that a later alert can be awaited. */
fun takeAlert(): String = dialogMessage().also {
    // Dismissing is what makes the next dialogMessage wait for a new alert, because alert() only
    // returns dialogs still showing.
    alert()!!.dismiss()
    shadowOf(Looper.getMainLooper()).idle()
}
