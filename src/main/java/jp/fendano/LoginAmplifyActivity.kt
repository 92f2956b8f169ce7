/*
 * Runs the login screen: an email and password are signed in through AWSMobileClient, and the
 * resulting ID token is registered with the backend through APIClient together with the Firebase
 * messaging token when one has arrived. A successful registration stores an "isUserLogin" flag in
 * the "DataSave" preferences, and onCreate checks that flag first to jump straight to
 * UserLiveListActivity. Users whose sign-up is not confirmed get a new confirmation code and are
 * sent to VerificationActivity. The email and fcmToken fields are filled by listeners at different
 * times and read later by the sign-in callbacks.
 */
package jp.fendano

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserState
import com.amazonaws.mobile.client.UserStateDetails
import com.amazonaws.mobile.client.results.SignInState
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import jp.fendano.api.APIClient
import jp.fendano.services.BaseActivity

import kotlin.concurrent.thread

import org.jetbrains.anko.alert

class LoginAmplifyActivity : BaseActivity() {
    companion object {
        /**
         * Log tag used by every Log call in this activity.
         */
        const val TAG = "MainActivity"
    }

    /**
     * Assigned in onCreate before any click listener exists, so login can use it without a check.
     */
    private lateinit var mobileClient: AWSMobileClient
    /**
     * Set from the username field just before login is called, which is why the unconfirmed-user
     * branch can read it with !!.
     */
    private var email: String? = null
    /**
     * Filled asynchronously by the Firebase listener, so it stays null if login happens before
     * that task completes or if the task fails.
     */
    private var fcmToken: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login_new)

        mobileClient = AWSMobileClient.getInstance()

        // The initialize result is only printed; both branches of the when are empty, so the
        // screen behaves the same whatever state is reported.
        mobileClient.initialize(this, object : Callback<UserStateDetails> {
            override fun onResult(userStateDetails: UserStateDetails?) {
                println("initialize_result: " + userStateDetails!!.userState)

                when (userStateDetails.userState) {
                    UserState.SIGNED_IN -> {
                    }
                    else -> {
                    }
                }
            }

            override fun onError(e: Exception?) {
                println("initialize_error: $e")
            }
        })

        // ログインを自動で
        val sharedPref = getSharedPreferences(
                "DataSave", Context.MODE_PRIVATE)

        // Returns "" when the key has never been written, which counts as not logged in below.
        val isUserLogin = sharedPref.getString("isUserLogin", "")

        println("isUserLogin $isUserLogin")

        // Any non-blank stored value, such as the "true" written by loginLogic, skips the form;
        // finish and return keep the listeners below from being set up.
        if (isUserLogin.isNotBlank() && isUserLogin.isNotEmpty()) {
            val intent = Intent(this, UserLiveListActivity::class.java)

            startActivity(intent)
            finish()

            return
        }

        findViewById<EditText>(R.id.phoneNumberTextEdit).requestFocus()

        // The token request is asynchronous; its result only lands in fcmToken, and nothing waits
        // for it.
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                    override fun onComplete(task: Task<InstanceIdResult>) {
                        if (!task.isSuccessful) {
                            Log.w(TAG, "getInstanceId failed", task.exception)
                            return
                        }

                        fcmToken = task.result?.token

                        Log.d(TAG, fcmToken)

                        println("トークン $fcmToken")
                    }
                })

        findViewById<Button>(R.id.loginButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val username = findViewById<EditText>(R.id.phoneNumberTextEdit).text.toString()

                val password = findViewById<EditText>(R.id.passwordTextEdit).text.toString()

                // Both fields must contain a non-whitespace character; the first empty one decides
                // which dialog is shown.
                if (username.isNotBlank()) {
                    if (password.isNotBlank()) {
                        showProgressDialog()

                        email = username

                        login(username, password)
                    } else {
                        runOnUiThread {
                            createDialog("パスワードを入力してください")
                        }
                    }
                } else {
                    runOnUiThread {
                        createDialog("メールアドレスを入力してください")
                    }
                }
            }
        })

        findViewById<TextView>(R.id.createAccountLink).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(this@LoginAmplifyActivity, SignUpAmplifyActivity::class.java)

                startActivity(intent)
            }
        })

        findViewById<TextView>(R.id.passwordResetLink).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(this@LoginAmplifyActivity, PasswordResetActivity::class.java)

                startActivity(intent)
            }
        })

        // Runs the network call off the main thread; any exception ends the thread silently,
        // leaving the link at its layout visibility. A null body or null mode counts as false.
        thread {
            val response = try { APIClient.checkMode() } catch (e: Exception) { return@thread }

            if (response.body()?.mode == true) {
                runOnUiThread {
                    findViewById<TextView>(R.id.createAccountLink).visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Sends the ID token and device info to the backend on a worker thread, then switches to the
     * UI thread to show the server error or to save the login flag and open the live list.
     */
    private fun loginLogic(idToken: String) {
        println("idToken: $idToken")

        thread {
            try {
                // Without a token the map sent is {"test": "test"}; with one it holds only
                // "fcm_token".
                var deviceInfo = mutableMapOf("test" to "test")

                if (fcmToken != null) {
                    deviceInfo = mutableMapOf("fcm_token" to fcmToken!!)
                }

                // A null body makes !! throw, which the catch below turns into the generic retry
                // dialog.
                val registerRes = APIClient.postRegister(idToken, deviceInfo).body()!!

                runOnUiThread {
                    val error = registerRes.error

                    // A non-null error leaves the user on this screen with the server's message in
                    // an alert, and no flag is saved.
                    if (error != null) {
                        hideProgressDialog()

                        alert(error) {
                            title = "エラー"

                            positiveButton("OK") {}
                        }.show()

                        return@runOnUiThread
                    }

                    val sharedPref = getSharedPreferences(
                            "DataSave", Context.MODE_PRIVATE)

                    // apply writes in the background; the next onCreate reads this value to skip
                    // the login form.
                    with (sharedPref.edit()) {
                        putString("isUserLogin", "true")
                        apply()
                    }

                    val intent = Intent(this@LoginAmplifyActivity, UserLiveListActivity::class.java)

                    startActivity(intent)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    hideProgressDialog()
                    createDialog("エラーが発生しました。再度やり直してください。")
                }
            }
        }
    }

    /**
     * Passes the credentials to AWSMobileClient; the callback routes DONE to loginLogic and maps
     * the known Cognito exceptions to user messages.
     */
    private fun login(username: String, password: String) {
        mobileClient.signIn(username, password, null, object : Callback<com.amazonaws.mobile.client.results.SignInResult> {
            override fun onResult(signInResult: com.amazonaws.mobile.client.results.SignInResult?) {
                Log.d(TAG, "initialize onResult: ${signInResult?.signInState}")

                when (signInResult?.signInState) {
                    SignInState.DONE -> {
                        Log.d(TAG, "OKだよ: ${signInResult?.signInState}")

                        // Reads the ID token from the client after the sign-in has completed.
                        val idTokenString = mobileClient.tokens.idToken.tokenString

                        loginLogic(idTokenString)

                        // Called as soon as loginLogic has started its thread, so the progress
                        // dialog disappears while registration is still running.
                        hideProgressDialog()
                    }
                    else -> {
                        // Any state other than DONE is only logged and closes the progress dialog
                        // without a message to the user.
                        Log.e(TAG, "initialize onResult: ${signInResult?.signInState}")

                        hideProgressDialog()
                    }
                }
            }

            override fun onError(e: Exception?) {
                println(e)

                hideProgressDialog()

                // Generic retry message, replaced for each exception type recognized below.
                var errorMessage = "エラーが発生しました。再度やり直してください。"

                when (e) {
                    is NotAuthorizedException -> {
                        // A wrong email or password arrives as NotAuthorizedException.
                        errorMessage = "メールアドレスまたはパスワードが違います。"

                        runOnUiThread {
                            createDialog(errorMessage)
                        }
                    }
                    is UserNotConfirmedException -> {
                        errorMessage = "確認コードを送信します"

                        // Asks Cognito to resend the confirmation code to the stored email; only
                        // after the resend succeeds does the user reach the verification screen.
                        mobileClient.resendSignUp(email!!, object : Callback<com.amazonaws.mobile.client.results.SignUpResult> {
                            override fun onError(e: Exception?) {
                                println(e)

                                errorMessage = "エラーが発生しました。再度やり直してください。"

                                // The resend limit gets its own message asking the user to wait;
                                // every other failure keeps the generic text.
                                if (e is LimitExceededException) {
                                    errorMessage = "確認コードの送信数の上限に達しました。時間をあけて再度お試しください。"
                                }

                                runOnUiThread {
                                    createDialog(errorMessage)
                                }
                            }

                            override fun onResult(result: com.amazonaws.mobile.client.results.SignUpResult?) {
                                println("確認コード送信成功")

                                // Carries email, password and the possibly null fcmToken to
                                // VerificationActivity.
                                val intent = Intent(this@LoginAmplifyActivity, VerificationActivity::class.java).apply{
                                    putExtra("email", email!!)
                                    putExtra("password", password)
                                    putExtra("fcmToken", fcmToken)
                                }

                                startActivity(intent)
                            }
                        })
                    }
                    else -> {
                        runOnUiThread {
                            createDialog(errorMessage)
                        }
                    }
                }
            }
        })
    }

    /**
     * Builds a plain message dialog whose OK button only closes it; callers on callback threads
     * wrap it in runOnUiThread because it must be shown on the UI thread.
     */
    private fun createDialog(message: String) {
        val builder =  AlertDialog.Builder(this)

        builder.setMessage(message).setNeutralButton("OK", null).show()
    }
}
