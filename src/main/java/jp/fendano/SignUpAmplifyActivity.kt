/*
 * Registers a new account through AWSMobileClient, signs it in, then registers the resulting id
 * token with the app's backend. A button click validates four form fields and calls signUp, which
 * creates the user with the email as username. A sign-up result with a confirmation state leads to
 * login, and a DONE sign-in passes the Cognito id token to loginLogic, which posts it with the FCM
 * token on a worker thread. On success it records the login in shared preferences and opens
 * UserLiveListActivity. The FCM token is fetched asynchronously in onCreate and read later through
 * the shared fcmToken field; failures at each stage show a message dialog.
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

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.SignInResult
import com.amazonaws.mobile.client.results.SignInState
import com.amazonaws.mobile.client.results.SignUpResult
import com.amazonaws.mobile.config.AWSConfiguration
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import jp.fendano.api.APIClient
import jp.fendano.response.RegisterResult
import jp.fendano.services.BaseActivity

import org.jetbrains.anko.alert

import kotlin.concurrent.thread

class SignUpAmplifyActivity : BaseActivity() {
    private lateinit var mobileClient: AWSMobileClient
    private var credentialsProvider: AWSCredentialsProvider? = null
    private var awsConfiguration: AWSConfiguration? = null
    /**
     * Set only by the instance-id listener in onCreate and read by loginLogic; it stays null until
     * that listener succeeds, for example when the button is pressed before the token arrives.
     */
    var fcmToken: String? = null

    companion object {
        const val TAG = "SignUpActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_new)
        // mobileClient is lateinit, so login and signUp may only be called after onCreate has
        // assigned it here.
        mobileClient = AWSMobileClient.getInstance()

        findViewById<EditText>(R.id.emailTextEdit).requestFocus()

        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        // The token fetch runs alongside user input; if it fails, fcmToken is left null and only a
        // warning is logged.
        firebaseInstanceId.instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                if (!task.isSuccessful) {
                    Log.w("MainActivity", "getInstanceId failed", task.exception)
                    return
                }
                fcmToken = task.result?.token
                Log.d("MainActivity", fcmToken)
                val resultString = "トークン " + fcmToken
                println(resultString)
            }
        })

        findViewById<Button>(R.id.loginButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val password = findViewById<EditText>(R.id.passwordTextEdit).text.toString()
                val email = findViewById<EditText>(R.id.emailTextEdit).text.toString()
                val lastName = findViewById<EditText>(R.id.lastNameTextEdit).text.toString()
                val firstName = findViewById<EditText>(R.id.firstNameTextEdit).text.toString()


                   // Fields are checked in the order email, last name, first name, password, and
                   // only the first blank one is reported before returning, so no network call is
                   // made; isBlank also rejects whitespace-only input such as "  ".
                   if(email.isBlank()){
                       runOnUiThread {
                           createDialog("メールアドレスを入力してください")
                       }
                       return
                   }

                if (lastName.isBlank()) {
                    runOnUiThread {
                        createDialog("姓名を入力してください")
                    }
                    return
                }

                if (firstName.isBlank()) {
                    runOnUiThread {
                        createDialog("名前を入力してください")
                    }
                    return
                }

                if (password.isBlank()) {
                    runOnUiThread {
                        createDialog("パスワードを入力してください")
                    }
                    return
                } else {
                    // The progress dialog opened here is closed later by hideProgressDialog in the
                    // sign-up, sign-in or registration callbacks.
                    showProgressDialog()
                }

                Log.d(TAG, "userId: " + email + ", email: " + email + ", lastName: " + lastName + ", firstName: " + firstName)
                signUp(password, email, lastName, firstName)
            }
        })


    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Sends the id token to APIClient.postRegister on a new thread, so the method returns at once
     * and its outcome is delivered through runOnUiThread.
     */
    fun loginLogic(idToken: String) {
        println("idToken received")


        thread {
            try {
                // Without an FCM token the request carries the placeholder pair; with one, the map
                // is replaced, so only the fcm_token key is sent.
                var params: MutableMap<String, String> = mutableMapOf("test" to "test")
                fcmToken?.let { params = mutableMapOf("fcm_token" to it) }
                // body()!! throws when the response has no body; that, like any network exception,
                // lands in the catch below and shows the generic retry dialog.
                val registerResult = APIClient.postRegister(idToken, params).body()!! as RegisterResult
                runOnUiThread {
                    val error = registerResult.error
                    if (error != null) {
                        hideProgressDialog()
                        alert(error) {
                            title = "エラー"
                            positiveButton("OK") {}
                        }.show()
                        return@runOnUiThread
                    }
                    // The flag is stored as the string "true" under "isUserLogin" in the
                    // "DataSave" file; apply writes it asynchronously.
                    val commonSharePreference = getSharedPreferences("DataSave", Context.MODE_PRIVATE)
                    val editor = commonSharePreference.edit()
                    editor.putString("isUserLogin", "true")
                    editor.apply()

                    val intent = Intent(this, UserLiveListActivity::class.java)
                    startActivity(intent)
                }
            } catch (ApiResponse: Exception) {
                runOnUiThread {
                    hideProgressDialog()
                    createDialog("エラーが発生しました。再度やり直してください。")
                }
            }
        }
    }


    /**
     * Signs in with the given credentials and, on success, hands the id token to loginLogic; every
     * other outcome shows a dialog.
     */
    fun login(username: String, password: String) {
        mobileClient.signIn(
            username, password, null, object : Callback<SignInResult?> {
                override fun onResult(signInResult: SignInResult?) {
                    Log.d("MainActivity", "initialize onResult: ${signInResult?.signInState}")
                    // Only SignInState.DONE counts as success; a null result or any other state
                    // falls to the else branch, which shows the state's name as the dialog text.
                    if (when (signInResult?.signInState) {
                            SignInState.DONE -> true
                            else -> false
                        }) {
                        Log.d("MainActivity", "OKだよ: ${signInResult?.signInState}")


                        // The id token is read from mobileClient after DONE; because loginLogic
                        // works on its own thread, hideProgressDialog below runs before the
                        // backend registration completes.
                        val idToken = mobileClient.tokens.idToken.tokenString
                        loginLogic(idToken)
                        hideProgressDialog()
                    } else {
                        Log.e("MainActivity", "initialize onResult: ${signInResult?.signInState}")
                        runOnUiThread { createDialog(signInResult?.signInState.toString()) }
                        hideProgressDialog()
                    }
                }

                override fun onError(e: Exception?) {
                    e?.printStackTrace()
                    Log.e("MainActivity", "signIn onError: " + e?.message)
                    hideProgressDialog()
                    runOnUiThread {
                        createDialog(e?.message.toString())
                    }
                }
            })
    }

    /**
     * Creates the user with email as username and the names as given_name and family_name
     * attributes, then signs in when the result allows it.
     */
    fun signUp(password: String, email: String, lastName: String, firstName: String) {

        showProgressDialog()

        val attributes = mapOf(
            "email" to email,
            "given_name" to firstName,
            "family_name" to lastName
        )

        mobileClient.signUp(email, password, attributes, null, object : Callback<SignUpResult> {
            override fun onResult(signUpResult: SignUpResult?) {
                Log.d(TAG, "signUp onResult: ${signUpResult?.confirmationState}")
                // Any non-null confirmation state triggers sign-in; its value is not checked, and
                // a null result leaves the progress dialog open.
                if (signUpResult?.confirmationState != null) {
                    login(email, password)
                }
                val attributeName = signUpResult?.userCodeDeliveryDetails?.attributeName
                // Only a code delivery attribute other than email, including null, is logged; the
                // email case does nothing.
                when (attributeName) {
                    "email" -> {
                    }
                    else -> Log.e(TAG, "signUp onResult: " + attributeName)
                }

            }

            override fun onError(e: Exception?) {
                Log.e(TAG, "signUp onError: " + e)
                var errorMessage = "エラーが発生しました。再度やり直してください。"

                // An existing username yields the already-registered message, an invalid parameter
                // yields the format message, and any other exception keeps the generic retry text.
                if (e is UsernameExistsException) {
                    errorMessage = "このメールアドレスはすでに登録されています。ログインしてください。"
                } else if (e is InvalidParameterException) {
                    errorMessage = "メールアドレス、またはパスワードの形式が無効です。パスワードは6文字以上で入力してください"
                }

                hideProgressDialog()

                runOnUiThread {
                    createDialog(errorMessage)
                }
            }
        })

    }

    /**
     * Builds an AlertDialog, so callers off the main thread wrap it in runOnUiThread; the null
     * listener makes OK only dismiss the dialog.
     */
    fun createDialog(message: String) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setNeutralButton("OK", null)
            .show()
        return
    }
}
