/*
 * Begins a password reset. The send-code button reads the email field and rejects blank input with
 * an alert. Otherwise it shows a progress dialog and asks AWSMobileClient to send a reset code. On
 * failure the dialog closes and an alert is shown; on success the address goes, as the "email"
 * extra, to PasswordResetConfirmActivity.
 */
package jp.fendano

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.ForgotPasswordResult
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException
import jp.fendano.services.BaseActivity
import org.jetbrains.anko.alert

class PasswordResetActivity : BaseActivity() {
    private lateinit var mobileClient: AWSMobileClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_reset)
        mobileClient = AWSMobileClient.getInstance()

        findViewById<Button>(R.id.sendCodeButton).setOnClickListener {
            email = findViewById<EditText>(R.id.registeredEmailEditView).text.toString()
            // isNullOrBlank alone already covers empty text, so whitespace-only input is rejected
            // too, and the handler returns before any network call.
            if (email.isNullOrEmpty() || email.isNullOrBlank()) {
                runOnUiThread {
                    alert("登録済みのメールアドレスを入力してください。") {
                        title = "お知らせ"
                        positiveButton("OK") { }
                    }.show()
                }
                return@setOnClickListener
            }
            showProgressDialog()
            mobileClient.forgotPassword(email!!, object : Callback<ForgotPasswordResult> {
                override fun onError(e: Exception?) {
                    runOnUiThread {
                        hideProgressDialog()
                        // A LimitExceededException selects the send-limit message; any other
                        // exception, or a null one, gets the generic retry message.
                        alert((e as? LimitExceededException)?.let {
                            "認証コードの送信上限に達しました。しばらく時間をあけてから再度認証コードを送信してください。"
                        } ?: "エラーが発生しました。時間をおいて再度やり直してください。") {
                            title = "エラー"
                            positiveButton("OK") { }
                        }.show()
                    }
                }

                override fun onResult(result: ForgotPasswordResult?) {
                    hideProgressDialog()
                    startActivity(Intent(this@PasswordResetActivity, PasswordResetConfirmActivity::class.java).putExtra("email", email!!))
                }
            })
        }
    }

    /**
     * Written on every click and read later by onResult, so it holds the address last entered when
     * the callback fires.
     */
    var email: String? = null
}
