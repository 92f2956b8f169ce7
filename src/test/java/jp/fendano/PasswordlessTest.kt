/*
 * Robolectric tests for PasswordlessActivity, covering email-link and password sign-in. Each test
 * starts with freshServer and ends with assertNoCrash. registered adds an entry to
 * ApiServer.users, and signIn fills the email and password fields and taps the send button. The
 * tests check field errors, dialog texts, the stored status preference and which activity is
 * started next.
 */
package jp.fendano

import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.EditText
import android.widget.TextView
import apiserver.ApiServer
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasswordlessTest {
    @Before
    fun setUp() = freshServer()

    @After
    fun tearDown() = assertNoCrash()

    /**
     * The entry holds only the email key. loginErrorOfUnregisteredUserIsShown calls account
     * without this and expects the not_registered message.
     */
    private fun registered(email: String) {
        ApiServer.users[email] = mutableMapOf("email" to email)
    }

    /**
     * PASSWORD is the default, so only wrongPasswordShowsAnError passes a different password.
     */
    private fun signIn(email: String, password: String = PASSWORD) = launch(PasswordlessActivity::class.java).get().apply {
        type(R.id.fieldEmail, email)
        type(R.id.fieldPassword, password)
        click(R.id.passwordlessSendEmailButton)
    }

    @Test
    fun emptyEmailMarksTheField() {
        val activity = signIn("")
        assertEquals("メールアドレスを入力してください。", activity.findViewById<EditText>(R.id.fieldEmail).error)
        assertNull(alert())
    }

    @Test
    fun passwordSignInLogsInAsUser() {
        val email = "pwless@example.com"
        account(email)
        registered(email)
        signIn(email).waitStarted(UserLiveListActivity::class.java)
        assertEquals("user", prefs().getString("status", ""))
    }

    @Test
    fun wrongPasswordShowsAnError() {
        val email = "pwless-wrong@example.com"
        account(email)
        val activity = signIn(email, "wrong-password")
        // A wrong password gives the GENERIC_ERROR dialog rather than a field error, and no next
        // activity is started.
        assertEquals(GENERIC_ERROR, dialogMessage())
        assertNull(activity.nextStarted())
    }

    @Test
    fun loginErrorOfUnregisteredUserIsShown() {
        val email = "pwless-unregistered@example.com"
        account(email)
        val activity = signIn(email)
        // The expected text is read from the messages object in ApiServer.data, so the test
        // follows any change to that entry.
        assertEquals(ApiServer.data.getAsJsonObject("messages")["not_registered"].asString, dialogMessage())
        assertFalse(prefs().contains("status"))
        assertNull(activity.nextStarted())
    }

    @Test
    fun signInLinkSignsInAndLogsIn() {
        val email = "pwless-link@example.com"
        val auth = FirebaseAuth.getInstance()
        auth.sendSignInLinkToEmail(email, ActionCodeSettings.newBuilder().setUrl("https://signin-link.example").build())
        // login_email is written before launch, and the test later expects currentUser's email to
        // match it.
        prefs().edit().putString("login_email", email).commit()
        registered(email)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(auth.lastEmailLink(email)))
        launch(PasswordlessActivity::class.java, link).get().waitStarted(UserLiveListActivity::class.java)
        assertEquals(email, auth.currentUser!!.email)
        assertEquals("user", prefs().getString("status", ""))
    }

    @Test
    fun invalidSignInLinkIsRefused() {
        prefs().edit().putString("login_email", "pwless-bad-link@example.com").commit()
        // This link is written by hand with oobCode=used and was never produced by
        // sendSignInLinkToEmail. It must be refused with the invalid-link dialog.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://signin-link.example?mode=signIn&oobCode=used"))
        val activity = launch(PasswordlessActivity::class.java, link).get()
        assertEquals("リンクが無効です。もう一度確認メールを送信してください。", dialogMessage())
        assertNull(activity.nextStarted())
    }

    @Test
    fun resumeAsSignedInUserOpensTheLiveList() {
        val auth = FirebaseAuth.getInstance()
        // status is user but no Firebase user exists, so the first launch must start nothing. Only
        // after createUserWithEmailAndPassword succeeds does pause and resume open the live list.
        auth.signOut()
        prefs().edit().putString("status", "user").commit()
        val controller = launch(PasswordlessActivity::class.java)
        assertNull(controller.get().nextStarted())

        assertTrue(auth.createUserWithEmailAndPassword("pwless-resume@example.com", PASSWORD).isSuccessful)
        controller.pause().resume()
        controller.get().waitStarted(UserLiveListActivity::class.java)
    }

    @Test
    fun resetLinkPointsToThePasswordResetPage() {
        val text = launch(PasswordlessActivity::class.java).get().findViewById<TextView>(R.id.passwordResetLink).text as Spanned
        // single() fails unless the link text holds exactly one URLSpan.
        val url = text.getSpans(0, text.length, URLSpan::class.java).single().url
        assertTrue(url, url.endsWith(".example/password_reset.html"))
    }
}
