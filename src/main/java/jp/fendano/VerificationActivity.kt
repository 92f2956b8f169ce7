/*
 * Confirms a new account with a code the user types, then signs in and registers the user with the
 * app's backend. onCreate reads email, password and fcmToken from the launching Intent and wires
 * the submit button to confirm. On success, confirm calls login, and login's DONE state passes the
 * ID token to loginLogic. loginLogic posts to APIClient.postRegister on a background thread. If
 * the response carries no error, it stores a login flag in SharedPreferences and opens
 * UserLiveListActivity. confirm and login read the three Intent-backed fields, so those fields
 * must be set in onCreate before the button is pressed.
 */
package jp.fendano

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.SignInResult
import com.amazonaws.mobile.client.results.SignInState
import com.amazonaws.mobile.client.results.SignUpResult
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import jp.fendano.api.APIClient
import jp.fendano.services.BaseActivity
import kotlin.concurrent.thread
import org.jetbrains.anko.alert

class VerificationActivity : BaseActivity() {
    companion object {
        const val TAG = "VerificationActivity"
    }

    /**
     * Assigned in onCreate from the AWSMobileClient singleton; as a lateinit, any use before
     * onCreate throws.
     */
    private lateinit var mobileClient: AWSMobileClient

    /**
     * confirm and login force-unwrap email and password, so launching without these extras throws
     * a NullPointerException once a code is submitted.
     */
    var email: String? = null
    var password: String? = null
    var fcmToken : String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)
        mobileClient = AWSMobileClient.getInstance()

        email = this.intent.getStringExtra("email")
        password = this.intent.getStringExtra("password")
        fcmToken = this.intent.getStringExtra("fcmToken")
        // Tells the user that a verification code was sent to the given email address.
        runOnUiThread {
            alert("${email}に認証コードを送信しました。") {
                title = "お知らせ"
                positiveButton("OK") {

                }
            }.show() }
        findViewById<Button>(R.id.submitCodeButton).setOnClickListener({println("submitCodeButton")
            var code = findViewById<EditText>(R.id.codeEdit).text.toString()
            // isBlank already covers the empty case, so an input such as "   " shows the error
            // alert instead of reaching confirmSignUp.
            if (!code.isEmpty() && !code.isBlank()) {
                confirm(code)
            } else {
                runOnUiThread {
                    alert("確認コードを入力してください。") {
                        title = "エラー"
                        positiveButton("OK") {

                        }
                    }.show()
                }
            }
        })

    }

    /**
     * The request runs on a new thread, and every UI change is posted back through runOnUiThread.
     */
    internal fun loginLogic(idToken: String) {
        println("idToken: $idToken")

            thread {
                try {
                    // FCMトークンを追加する
                    var map = mutableMapOf("test" to "test")
                    // Without a token the body holds only the test entry; with one, the map is
                    // replaced, so the body holds fcm_token alone.
                    if(fcmToken != null) {
                        map = mutableMapOf("fcm_token" to fcmToken!!)
                    }
                    // The !! makes an empty response body throw, which the catch below turns into
                    // the generic retry alert.
                    val result = APIClient.postRegister(idToken, map).body()!!
                    runOnUiThread {
                        if(result.error != null) {
                            hideProgressDialog()
                            alert(result.error.toString()) {
                                title = "エラー"
                                positiveButton("OK") {

                                }
                            }.show()
                            // Returning here means an error response neither sets the login flag
                            // nor navigates away.
                            return@runOnUiThread
                        }

                        var sharedPref: SharedPreferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                        val editor = sharedPref.edit()
                        // The flag is stored as the string "true", not a boolean, so readers of
                        // "DataSave" must compare strings.
                        editor.putString("isUserLogin", "true")
                        editor.apply()

                        startActivity(Intent(this, UserLiveListActivity::class.java))
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        hideProgressDialog()
                        alert("エラーが発生しました。再度やり直してください。") {
                            title = "エラー"
                            positiveButton("OK") {

                            }
                        }.show()
                    }
                }
            }
    }

    internal fun createDialog(message: String) {

    }

    internal fun login(username: String, password: String) {
        // Only SignInState.DONE goes on to backend registration; any other state just hides the
        // progress dialog.
        mobileClient.signIn(username, password, null, object : Callback<SignInResult> {
            override fun onResult(result: SignInResult?) {

                Log.d("MainActivity", "initialize onResult: ${result?.signInState}")
                when (result?.signInState) {
                    SignInState.DONE -> {
                        Log.d("MainActivity", "OKだよ: ${result?.signInState}")
                        // Takes the ID token of the session just created and hands it to
                        // loginLogic for backend registration.
                        val token = mobileClient.tokens.idToken.tokenString
                        loginLogic(token)
                        runOnUiThread { hideProgressDialog() }

                    }
                    else -> {
                        Log.e("MainActivity", "initialize onResult: ${result?.signInState}")
                        runOnUiThread { hideProgressDialog() }
                    }
                }
            }

            override fun onError(e: Exception?) {
                println(e)
                runOnUiThread { hideProgressDialog() }
                var errorMessage = "エラーが発生しました。再度やり直してください。"

                // NotAuthorizedException selects the wrong email or password message, and every
                // other error keeps the generic one; both are passed to createDialog on the UI
                // thread.
                when (e) {
                    is NotAuthorizedException -> {
                        errorMessage = "メールアドレスまたはパスワードが違います。"
                        runOnUiThread {
                            createDialog(errorMessage) }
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

    internal fun confirm(code: String) {
        // Sends the code for the email from the Intent; a true confirmationState signs in with the
        // stored credentials, while a false one takes no further action.
        mobileClient.confirmSignUp(email!!, code, object : Callback<SignUpResult> {
            override fun onResult(result: SignUpResult?) {
                Log.d(TAG, "signUp onResult: ${result?.confirmationState}")

                if (result?.confirmationState == true) {
                    login(email!!, password!!)
                }
            }

            override fun onError(e: Exception?) {
                Log.e(TAG, "signUp onError: ${e?.message}")

                var errorMessage = "エラーが発生しました。再度やり直してください。"

                // CodeMismatchException gets the wrong code message; any other exception,
                // including null, keeps the generic retry message.
                when (e) {
                    is CodeMismatchException -> {
                        errorMessage = "認証コードが違います。"
                    }
                }

                runOnUiThread {
                    alert(errorMessage) {
                        title = "エラー"
                        positiveButton("OK") {

                        }
                    }.show()
                }
            }
        })
    }
}
