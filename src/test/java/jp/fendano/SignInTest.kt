/*
 * Robolectric tests of the AWSMobileClient account screens: LoginAmplifyActivity,
 * SignUpAmplifyActivity, VerificationActivity, PasswordResetActivity and
 * PasswordResetConfirmActivity. Each test starts with freshServer and ends with assertNoCrash.
 * Screens are driven with type and click, then alert texts, preferences, ApiServer.users entries
 * and the next started activity are checked. Mailed codes are counted from ShadowLog lines under
 * the CognitoStandIn tag, and CognitoStandIn.lastCode supplies the code to type. Send-limit cases
 * call resendSignUp or forgotPassword directly through client, using await, before the screen
 * makes its own request.
 */
package jp.fendano

import android.content.Intent
import android.view.View
import apiserver.ApiServer
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.CognitoStandIn
import com.amazonaws.mobile.client.results.ForgotPasswordResult
import com.amazonaws.mobile.client.results.SignUpResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * A single shared AWSMobileClient instance, used to call resendSignUp and forgotPassword
     * outside the screens.
     */
    private val client = AWSMobileClient.getInstance()

    @Before
    fun setUp() = freshServer()

    @After
    fun tearDown() = assertNoCrash()

    /**
     * Counts the log lines that start with "code for <email>:", one per code mailed to that
     * address. Tests compare the count before and after an action.
     */
    private fun codesMailed(email: String) = ShadowLog.getLogsForTag("CognitoStandIn").count { it.msg.startsWith("code for $email:") }

    /**
     * Returns a six-digit code that never equals the last one. If the last code is 000000 it
     * returns 111111; otherwise, including when there is no code, it returns 000000.
     */
    private fun wrongCode(email: String) = if (CognitoStandIn.lastCode(email) == "000000") "111111" else "000000"

    /**
     * Unlike loginRegistersAndOpensTheLiveList, this helper clicks at once and does not wait for
     * createAccountLink.
     */
    private fun login(email: String, password: String = PASSWORD) = launch(LoginAmplifyActivity::class.java).get().apply {
        type(R.id.phoneNumberTextEdit, email)
        type(R.id.passwordTextEdit, password)
        click(R.id.loginButton)
    }

    // ---- login ----

    @Test
    fun loginRegistersAndOpensTheLiveList() {
        account("login@example.com")
        val activity = launch(LoginAmplifyActivity::class.java).get()
        // Waits for the same visibility condition that Start labels system/check before the form
        // is filled.
        waitFor("sign-up link") { activity.findViewById<View>(R.id.createAccountLink).visibility == View.VISIBLE }
        activity.type(R.id.phoneNumberTextEdit, "login@example.com")
        activity.type(R.id.passwordTextEdit, PASSWORD)
        activity.click(R.id.loginButton)

        activity.waitStarted(UserLiveListActivity::class.java)
        assertEquals("true", prefs().getString("isUserLogin", ""))
        assertEquals("山田", ApiServer.users["login@example.com"]!!["last_name"])
    }

    @Test
    fun loginMessagesForBlankFieldsAndWrongPassword() {
        account("login-wrong@example.com")
        // The blank email is reported before the password. Each fix moves the alert on to the next
        // problem, ending with the wrong-credentials message.
        val activity = login("", "")
        assertEquals("メールアドレスを入力してください", takeAlert())
        activity.type(R.id.phoneNumberTextEdit, "login-wrong@example.com")
        activity.click(R.id.loginButton)
        assertEquals("パスワードを入力してください", takeAlert())
        activity.type(R.id.passwordTextEdit, "wrong-password")
        activity.click(R.id.loginButton)
        assertEquals("メールアドレスまたはパスワードが違います。", takeAlert())
        assertNull(activity.nextStarted())
    }

    @Test
    fun loginOfUnconfirmedAccountMailsACodeAndOpensVerification() {
        // seeded in the stand-in, unconfirmed
        val email = "sakura@example.com"
        val activity = login(email, "sakura01")
        val intent = activity.waitStarted(VerificationActivity::class.java)
        assertEquals(email, intent.getStringExtra("email"))
        assertEquals("sakura01", intent.getStringExtra("password"))
        // The login itself mailed exactly one code.
        assertEquals(1, codesMailed(email))

        // With the login's own code this makes five mailed codes, so the next login click gets the
        // limit alert and does not open verification.
        repeat(4) { await<SignUpResult> { cb -> client.resendSignUp(email, cb) } }
        activity.click(R.id.loginButton)
        assertEquals("確認コードの送信数の上限に達しました。時間をあけて再度お試しください。", takeAlert())
        assertNull(activity.nextStarted())
    }

    @Test
    fun registerErrorShowsItsAlertAndSavesNoLogin() {
        val email = "login-blocked@example.com"
        account(email)
        // Once the address is in blocked_emails, the test expects the blocked_message text from
        // ApiServer.data and no stored login.
        ApiServer.data.getAsJsonArray("blocked_emails").add(email)
        val activity = login(email)
        assertEquals(ApiServer.data["blocked_message"].asString, dialogMessage())
        assertFalse(prefs().contains("isUserLogin"))
        assertNull(activity.nextStarted())
    }

    @Test
    fun serverDownAtLoginShowsAnErrorAndSavesNoLogin() {
        account("login-down@example.com")
        // With down set before launch, the login fails with GENERIC_ERROR and createAccountLink
        // stays GONE.
        ApiServer.down = true
        val activity = login("login-down@example.com")
        assertEquals(GENERIC_ERROR, dialogMessage())
        assertFalse(prefs().contains("isUserLogin"))
        assertNull(activity.nextStarted())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.createAccountLink).visibility)
    }

    @Test
    fun savedLoginSkipsTheForm() {
        // A stored isUserLogin of true sends the screen straight to UserLiveListActivity and
        // finishes it, with no typing.
        prefs().edit().putString("isUserLogin", "true").commit()
        val activity = launch(LoginAmplifyActivity::class.java).get()
        assertEquals(UserLiveListActivity::class.java.name, activity.nextStarted()!!.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksOpenSignUpAndPasswordReset() {
        val activity = launch(LoginAmplifyActivity::class.java).get()
        waitFor("sign-up link") { activity.findViewById<View>(R.id.createAccountLink).visibility == View.VISIBLE }
        // Both links are clicked on one activity. waitStarted is checked after each click, so the
        // second started activity must be the reset screen.
        activity.click(R.id.createAccountLink)
        activity.waitStarted(SignUpAmplifyActivity::class.java)
        activity.click(R.id.passwordResetLink)
        activity.waitStarted(PasswordResetActivity::class.java)
    }

    // ---- sign-up ----

    private fun signUp(email: String, lastName: String, firstName: String, password: String) =
        launch(SignUpAmplifyActivity::class.java).get().apply {
            type(R.id.emailTextEdit, email)
            type(R.id.lastNameTextEdit, lastName)
            type(R.id.firstNameTextEdit, firstName)
            type(R.id.passwordTextEdit, password)
            // On this screen the sign-up submit button also has the id loginButton.
            click(R.id.loginButton)
        }

    @Test
    fun signUpAsksForTheFirstBlankField() {
        // Fields are checked in the order email, last name, first name, password, and each alert
        // names the first blank field.
        val activity = signUp("", "", "", "")
        assertEquals("メールアドレスを入力してください", takeAlert())
        activity.type(R.id.emailTextEdit, "signup-blank@example.com")
        activity.click(R.id.loginButton)
        assertEquals("姓名を入力してください", takeAlert())
        activity.type(R.id.lastNameTextEdit, "山田")
        activity.click(R.id.loginButton)
        assertEquals("名前を入力してください", takeAlert())
        activity.type(R.id.firstNameTextEdit, "花子")
        activity.click(R.id.loginButton)
        assertEquals("パスワードを入力してください", takeAlert())
        // No code exists for the address, so validation stopped every attempt before any sign-up
        // request.
        assertNull(CognitoStandIn.lastCode("signup-blank@example.com"))
    }

    @Test
    fun signUpMailsACodeRegistersAndOpensTheLiveList() {
        val email = "signup@example.com"
        val activity = signUp(email, "山田", "花子", PASSWORD)
        activity.waitStarted(UserLiveListActivity::class.java)
        // One mailed code, plus both names stored in ApiServer.users, shows that sign-up reached
        // registration.
        assertEquals(1, codesMailed(email))
        assertEquals("true", prefs().getString("isUserLogin", ""))
        assertEquals("花子", ApiServer.users[email]!!["first_name"])
        assertEquals("山田", ApiServer.users[email]!!["last_name"])
    }

    @Test
    fun serverDownAfterSignUpShowsAnError() {
        ApiServer.down = true
        val activity = signUp("signup-down@example.com", "山田", "花子", PASSWORD)
        assertEquals(GENERIC_ERROR, dialogMessage())
        assertFalse(prefs().contains("isUserLogin"))
        assertNull(activity.nextStarted())
    }

    @Test
    fun signUpMessagesForTakenAndInvalidAddress() {
        account("signup-taken@example.com")
        // The first sign-up reuses the address given to account and expects the already-registered
        // alert. The second address has no @ and expects the format alert.
        signUp("signup-taken@example.com", "山田", "花子", PASSWORD)
        assertEquals("このメールアドレスはすでに登録されています。ログインしてください。", takeAlert())
        signUp("signup-invalid.example.com", "山田", "花子", PASSWORD)
        assertEquals("メールアドレス、またはパスワードの形式が無効です。パスワードは6文字以上で入力してください", takeAlert())
    }

    // ---- verification ----

    /** The screen as login opens it for an unconfirmed account seeded in the stand-in, with a new code mailed. */
    private fun verification(email: String, password: String): VerificationActivity {
        // Mails a fresh code first, so CognitoStandIn.lastCode holds a current code for the tests
        // to type.
        await<SignUpResult> { cb -> client.resendSignUp(email, cb) }
        return launch(VerificationActivity::class.java, Intent().putExtra("email", email).putExtra("password", password)).get()
    }

    @Test
    fun verificationConfirmsSignsInAndOpensTheLiveList() {
        val email = "yui@example.com"
        val activity = verification(email, "yui0202")
        assertEquals("${email}に認証コードを送信しました。", takeAlert())
        activity.type(R.id.codeEdit, CognitoStandIn.lastCode(email)!!)
        activity.click(R.id.submitCodeButton)

        activity.waitStarted(UserLiveListActivity::class.java)
        assertEquals("true", prefs().getString("isUserLogin", ""))
        assertTrue(ApiServer.users.containsKey(email))
    }

    @Test
    fun verificationMessagesForEmptyAndWrongCode() {
        val email = "mei@example.com"
        val activity = verification(email, "mei0303")
        // Discards the opening sent-code alert, so the next takeAlert returns the empty-code
        // message.
        takeAlert()
        activity.click(R.id.submitCodeButton)
        assertEquals("確認コードを入力してください。", takeAlert())
        activity.type(R.id.codeEdit, wrongCode(email))
        activity.click(R.id.submitCodeButton)
        assertEquals("認証コードが違います。", takeAlert())
        assertNull(activity.nextStarted())
    }

    @Test
    fun serverDownAfterVerificationShowsAnError() {
        val email = "verify-down@example.com"
        account(email)
        val activity = verification(email, PASSWORD)
        takeAlert()
        // down is set only after the screen opened, so the correct code still ends in the
        // GENERIC_ERROR dialog with no stored login.
        ApiServer.down = true
        activity.type(R.id.codeEdit, CognitoStandIn.lastCode(email)!!)
        activity.click(R.id.submitCodeButton)
        assertEquals(GENERIC_ERROR, dialogMessage())
        assertFalse(prefs().contains("isUserLogin"))
        assertNull(activity.nextStarted())
    }

    // ---- password reset ----

    @Test
    fun passwordResetMailsACodeAndOpensTheConfirmScreen() {
        val email = "reset@example.com"
        account(email)
        // The count is taken before the reset, so the check requires exactly one more code,
        // whatever was mailed earlier.
        val mailed = codesMailed(email)
        val activity = launch(PasswordResetActivity::class.java).get()
        activity.type(R.id.registeredEmailEditView, email)
        activity.click(R.id.sendCodeButton)

        val intent = activity.waitStarted(PasswordResetConfirmActivity::class.java)
        assertEquals(email, intent.getStringExtra("email"))
        assertEquals(mailed + 1, codesMailed(email))
    }

    @Test
    fun passwordResetMessagesForBlankUnknownAndTooManyCodes() {
        val email = "reset-limit@example.com"
        account(email)
        val activity = launch(PasswordResetActivity::class.java).get()
        activity.click(R.id.sendCodeButton)
        assertEquals("登録済みのメールアドレスを入力してください。", takeAlert())
        activity.type(R.id.registeredEmailEditView, "reset-unknown@example.com")
        activity.click(R.id.sendCodeButton)
        assertEquals("エラーが発生しました。時間をおいて再度やり直してください。", takeAlert())

        // Blank and unknown addresses are checked first. Four direct forgotPassword calls then
        // push the known address to its limit before the screen's own request.
        repeat(4) { await<ForgotPasswordResult> { cb -> client.forgotPassword(email, cb) } }
        activity.type(R.id.registeredEmailEditView, email)
        activity.click(R.id.sendCodeButton)
        assertEquals("認証コードの送信上限に達しました。しばらく時間をあけてから再度認証コードを送信してください。", takeAlert())
        assertNull(activity.nextStarted())
    }

    private fun resetConfirm(email: String): PasswordResetConfirmActivity {
        account(email)
        // The confirm screen is launched directly with only the email extra, so the code is
        // requested here.
        await<ForgotPasswordResult> { cb -> client.forgotPassword(email, cb) }
        val activity = launch(PasswordResetConfirmActivity::class.java, Intent().putExtra("email", email)).get()
        // The opening alert is consumed here, so callers start with no pending alert.
        assertEquals("${email}に認証コードを送信しました。", takeAlert())
        return activity
    }

    @Test
    fun resetConfirmSetsTheNewPasswordAndReturnsToLogin() {
        val email = "reset-confirm@example.com"
        val activity = resetConfirm(email)
        activity.type(R.id.codeEditText, CognitoStandIn.lastCode(email)!!)
        activity.type(R.id.newPasswordTextEdit, "newpass1")
        activity.click(R.id.resetPasswordButton)
        assertEquals("パスワードの変更が完了しました。", dialogMessage())
        assertFalse(activity.progressDialog.isShowing)
        // LoginAmplifyActivity is awaited only after the dialog button is pressed.
        clickAlertButton()

        val intent = activity.waitStarted(LoginAmplifyActivity::class.java)
        // The login intent must carry FLAG_ACTIVITY_CLEAR_TOP. A fresh login with newpass1 then
        // proves the new password took effect.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        login(email, "newpass1").waitStarted(UserLiveListActivity::class.java)
    }

    @Test
    fun resetConfirmMessagesForBlankFieldsWrongCodeAndShortPassword() {
        val email = "reset-confirm-wrong@example.com"
        val activity = resetConfirm(email)
        activity.click(R.id.resetPasswordButton)
        assertEquals("認証コードを入力してください。", takeAlert())
        activity.type(R.id.codeEditText, CognitoStandIn.lastCode(email)!!)
        activity.click(R.id.resetPasswordButton)
        assertEquals("新しいパスワードを入力してください。", takeAlert())
        activity.type(R.id.newPasswordTextEdit, "abc")
        activity.click(R.id.resetPasswordButton)
        assertEquals("パスワードの形式が無効です。パスワードは6文字以上で入力してください", takeAlert())
        // Checks run in this order: blank code, blank password, a password under six characters
        // ("abc" has three), then a wrong code with a valid password.
        activity.type(R.id.codeEditText, wrongCode(email))
        activity.type(R.id.newPasswordTextEdit, "newpass1")
        activity.click(R.id.resetPasswordButton)
        assertEquals("認証コードが違います。", takeAlert())
        assertNull(activity.nextStarted())
    }
}
