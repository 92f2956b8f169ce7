/*
 * Signs a user in with an email address and password through a Cognito user pool, and can also
 * finish a Firebase email-link sign-in when the activity is opened by such a link. Clicking the
 * send button checks the email field and calls signInUser, which asks the pool for a session. The
 * handler then supplies the saved password through getUserAuthentication, and on success passes
 * the ID token to loginLogic. Link sign-in reads the email stored under "login_email" in the
 * "DataSave" preferences, which sendSignInLink writes after a link is sent. onResume opens the
 * user live list when the saved status is "user" and Firebase already has a current user.
 */
package jp.fendano

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthActionCodeException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import jp.fendano.services.BaseActivity
import jp.fendano.util.withLIVEHost
import kotlin.concurrent.thread
import org.jetbrains.anko.alert

class PasswordlessActivity : BaseActivity(), View.OnClickListener {

    private lateinit var auth: FirebaseAuth
    /**
     * Set only after a link was sent successfully, and carried across recreation through
     * onSaveInstanceState under KEY_PENDING_EMAIL.
     */
    private var pendingEmail: String = ""
    /**
     * Holds the full data URI of the last intent that Firebase recognised as a sign-in link.
     */
    private var emailLink: String = ""

    /**
     * Captured by signInUser before the Cognito request starts, because Cognito asks for
     * credentials later, asynchronously, through getAuthenticationDetails.
     */
    private var password: String? = null

    // Cognito sign-in callbacks; on success the ID token is handed to loginLogic
    internal var authenticationHandler: AuthenticationHandler = object : AuthenticationHandler {
        // The session and device are stored in AppHelper before the token is used; the !! makes a
        // null session throw here instead of reaching loginLogic.
        override fun onSuccess(userSession: CognitoUserSession?, newDevice: CognitoDevice?) {
            println("onSuccess")
            AppHelper.setCurrSession(userSession);
            AppHelper.newDevice(newDevice);

            loginLogic(userSession!!.idToken.jwtToken)

        }

        // Cognito calls this once it needs credentials for the user id passed to getUser; the
        // suspended request resumes inside getUserAuthentication.
        override fun getAuthenticationDetails(authenticationContinuation: AuthenticationContinuation?, UserId: String?) {
            println("getAuthenticationDetails")
            getUserAuthentication(authenticationContinuation, UserId);
        }

        override fun authenticationChallenge(continuation: ChallengeContinuation?) {
            println("authenticationChallenge")

        }

        override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {
            println("getMFACode")

        }

        // handleError switches to the UI thread itself, so this callback can call it from whatever
        // thread it runs on.
        override fun onFailure(exception: Exception?) {
            println("authenticationHandler: onFailure $exception")
            handleError(exception)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passwordless)

        supportActionBar!!.setTitle("メールアドレスログイン")

        // Initialize Auth
        auth = FirebaseAuth.getInstance()

        // Setup onClickListeners
        findViewById<Button>(R.id.passwordlessSendEmailButton).setOnClickListener { onSendLinkClicked() }
        findViewById<Button>(R.id.signOutButton).setOnClickListener(this)

        if (savedInstanceState != null) {
            // Puts the email saved by onSaveInstanceState back into the email field after
            // recreation.
            pendingEmail = savedInstanceState.getString(KEY_PENDING_EMAIL, null)
            findViewById<EditText>(R.id.fieldEmail).setText(pendingEmail)
        }

        // Covers a fresh launch from a link; onNewIntent handles a link that arrives while the
        // activity already exists.
        checkIntent(intent)

        val linkView = findViewById<TextView>(R.id.passwordResetLink)

        // The href is built by joining withLIVEHost and the reset page path, unquoted;
        // LinkMovementMethod on the next line makes the anchor respond to taps.
        linkView.text = Html.fromHtml("<a href=" + withLIVEHost + "/password_reset.html>パスワードをお忘れの方はこちら</a>")
        linkView.movementMethod = LinkMovementMethod.getInstance()

    }

    /**
     * The email field doubles as the Cognito user name; getSessionInBackground then drives every
     * step through authenticationHandler.
     */
    private fun signInUser() {
        val view = findViewById<EditText>(R.id.fieldEmail)
        val email = view.text.toString()
        password = findViewById<EditText>(R.id.fieldPassword).text.toString()

        var cognitoUser: CognitoUser
        cognitoUser = AppHelper.getPool().getUser(email);

        cognitoUser.getSessionInBackground(authenticationHandler)
    }

    private fun getUserAuthentication(continuation: AuthenticationContinuation?, username: String?) {

        // Pairs the user id Cognito hands back with the password captured in signInUser; the third
        // argument is left null.
        val authenticationDetails = AuthenticationDetails(username, password, null)

        continuation!!.setAuthenticationDetails(authenticationDetails)

        // Resumes the paused authentication; without this call the handler never receives
        // onSuccess or onFailure.
        continuation.continueTask()

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        checkIntent(intent)
    }

    /**
     * Only pendingEmail is saved; the password and emailLink are not kept across recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_PENDING_EMAIL, pendingEmail)
    }

    fun checkIntent(intent: Intent?) {
        // Nothing happens unless the intent carries a URI that Firebase accepts as an email
        // sign-in link.
        if (intentHasEmailLink(intent)) {
            emailLink = intent!!.data!!.toString()

            val sharedPref = getSharedPreferences("DataSave", Context.MODE_PRIVATE)
            val email = sharedPref.getString("login_email", "")

            //authenticate user with email and emailLink
            signInWithEmailLink(email, emailLink)
        }
    }

    /**
     * Returns true only when the intent and its data are non-null and
     * FirebaseAuth.isSignInWithEmailLink accepts the URI string.
     */
    private fun intentHasEmailLink(intent: Intent?): Boolean {
        if (intent != null && intent.data != null) {
            val link = intent.data!!.toString()
            if (auth.isSignInWithEmailLink(link)) {
                return true
            }
        }

        return false
    }

    private fun sendSignInLink(email: String) {
        // The link is opened in this app's package (installIfNotAvailable false, no minimum
        // version), and handleCodeInApp makes it come back as intent data for checkIntent.
        val actionCodeSettings = ActionCodeSettings.newBuilder()
                .setAndroidPackageName(packageName, false, null)
                .setHandleCodeInApp(true)

                .setUrl("https://signin-link.example")
                .build()

        val view = findViewById<EditText>(R.id.fieldEmail)
        hideKeyboard(view)

        // The progress dialog is hidden in the listener, whatever the outcome.
        showProgressDialog()
        auth.sendSignInLinkToEmail(email, actionCodeSettings).addOnCompleteListener(OnCompleteListener<Void> { task ->
            hideProgressDialog()

            if (task.isSuccessful) {
                Log.d(TAG, "Link sent")
                showSnackbar("確認メールを送信しました")

                // Remember the email for completing the link sign-in
                val sharedPref =
                        getSharedPreferences("DataSave", Context.MODE_PRIVATE)

                // commit writes synchronously, so the email is saved before the user can open the
                // link that checkIntent will pair it with.
                with (sharedPref.edit()) {
                    putString("login_email", email)
                    commit()
                }

                pendingEmail = email
            } else {
                val e = task.exception
                Log.w(TAG, "Could not send link", e)
                showSnackbar("メールの送信に失敗しました。再度お試しください。")

                // Only an invalid-credentials failure marks the email field; every other failure
                // shows just the snackbar.
                if (e is FirebaseAuthInvalidCredentialsException) {
                    findViewById<EditText>(R.id.fieldEmail).error = "メールアドレスが無効です。"
                }
            }
        })
    }

    /**
     * The email has to be the one the link was sent to; the result goes to
     * SignInWithEmailLinkListener.
     */
    private fun signInWithEmailLink(email: String, emailLink: String) {
        val view = findViewById<EditText>(R.id.fieldEmail)
        hideKeyboard(view)
        showProgressDialog()
        auth.signInWithEmailLink(email, emailLink).addOnCompleteListener(SignInWithEmailLinkListener(this))
    }

    /**
     * FirebaseAuthActionCodeException gets the invalid-link message; every other case, null
     * included, keeps the generic retry message.
     */
    fun handleError(error: Exception?) {
        var errorMessage: String = "エラーが発生しました。再度やり直してください。"
        if (error != null) {
            when (error) {
                is FirebaseAuthActionCodeException -> {
                    errorMessage = "リンクが無効です。もう一度確認メールを送信してください。"
                }
            }
        }

        // Hides the progress dialog and shows the alert on the UI thread, so the caller's thread
        // doesn't matter.
        runOnUiThread {
            hideProgressDialog()
            println("error: $error")

            alert(errorMessage, null, handleErrorDialogInit).show()
        }
    }

    /**
     * An empty email only shows a field error; otherwise this starts the Cognito password sign-in,
     * without checking the password field.
     */
    private fun onSendLinkClicked() {
        var view = findViewById<EditText>(R.id.fieldEmail)
        if (TextUtils.isEmpty(view.text.toString())) {
            view = findViewById<EditText>(R.id.fieldEmail)
            view.error = "メールアドレスを入力してください。"

        } else {
            signInUser()
        }

    }

    /**
     * An empty password stops here with a field error; otherwise the listener is scoped to this
     * activity through the activity overload of addOnCompleteListener.
     */
    private fun createAccount(email: String) {
        var view = findViewById<EditText>(R.id.fieldPassword)
        val password = view.text.toString()
        if (TextUtils.isEmpty(password)) {
            view = findViewById<EditText>(R.id.fieldPassword)
            view.error = "パスワードを入力してください。"
            return
        }

        showProgressDialog()

        auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, CreateAccountListener(this, email, password))

    }

    /**
     * Shows progress and leaves hiding it and all result handling to SignInWithPassWordListener.
     */
    fun signInWithPassWord(email: String, password: String) {
        showProgressDialog()

        auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener (this, SignInWithPassWordListener(this))

    }

    /**
     * Runs LoginLogicAction on a new thread, so it doesn't block the Cognito callback that calls
     * this.
     */
    fun loginLogic(idToken: String) {
        println("idToken: $idToken")

        thread(block = LoginLogicAction(this, idToken))
    }

    /**
     * Unlike handleError, this neither switches threads nor hides the progress dialog.
     */
    fun errorAlert(message: String) {
        alert(message, null, errorAlertDialogInit).show()
    }

    private fun onSignOutClicked() {
        auth.signOut()
    }

    private fun showSnackbar(message: String) {
        Snackbar.make(findViewById<View>(android.R.id.content), message, Snackbar.LENGTH_SHORT)
                .show()
    }

    /**
     * Only the sign-out button is registered with this listener; the send button uses its own
     * lambda.
     */
    override fun onClick(v: View) {
        val i = v.id
        when (i) {
            R.id.signOutButton -> onSignOutClicked()
            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val sharedPref = getSharedPreferences("DataSave", Context.MODE_PRIVATE)
        val status = sharedPref.getString("status", "")
        // auth is fetched again so that currentUser reflects the latest Firebase state before
        // routing.
        auth = FirebaseAuth.getInstance()

        // A signed-in "user" goes to UserLiveListActivity, and the return skips the remaining
        // status checks.
        if (status == "user") {
            val user = auth.currentUser
            if (user != null) {
                val intent = Intent(this, UserLiveListActivity::class.java)
                startActivity(intent)
                return
            }
        }

        if (status == "cast") {
            val user = auth.currentUser
            if (user != null) {
            }
        }

    }

    /**
     * TAG labels the log lines, and KEY_PENDING_EMAIL is the bundle key for pendingEmail.
     */
    companion object {
        private val TAG = "PasswordlessSignIn"
        private val KEY_PENDING_EMAIL = "key_pending_email"
    }
}
