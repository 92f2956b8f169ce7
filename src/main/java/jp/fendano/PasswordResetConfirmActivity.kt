/*
 * Completes a password reset: the user types the verification code sent by email and a new
 * password, and this screen sends both to the Cognito user pool through AWSMobileClient. On
 * opening, it tells the user which email address received the code. Tapping the reset button
 * checks the inputs locally, then calls confirmForgotPassword with a progress dialog shown. The
 * callbacks report either a mapped error message or success, and success leads back to the login
 * screen.
 */
package jp.fendano

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.ForgotPasswordResult
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException

import jp.fendano.services.BaseActivity

import org.jetbrains.anko.alert

class PasswordResetConfirmActivity : BaseActivity() {

    /**
     * Set in onCreate, so it is ready before any click on the reset button can use it.
     */
    private lateinit var mobileClient: AWSMobileClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_reset_confirm)

        mobileClient = AWSMobileClient.getInstance()

        // The address comes from the "email" extra of the Intent that started this screen and is
        // only used in the notice below.
        val email = intent.getStringExtra("email")
        this@PasswordResetConfirmActivity.runOnUiThread {
            alert("${email!!}に認証コードを送信しました。") {
                title = "お知らせ"
                positiveButton("OK") { }
            }.show()
        }

        findViewById<Button>(R.id.resetPasswordButton).setOnClickListener {
            val code = findViewById<EditText>(R.id.codeEditText).text.toString()
            val newPassword = findViewById<EditText>(R.id.newPasswordTextEdit).text.toString()
            // The code is checked before the password, so with both fields blank only the
            // missing-code alert appears, and no request is sent until both fields are non-blank.
            if (code.isNotBlank()) {
                if (newPassword.isNotBlank()) {
                    // Each callback path hides this dialog again, so it never stays up after a
                    // response arrives.
                    showProgressDialog()
                    mobileClient.confirmForgotPassword(newPassword, code,
                        object : Callback<ForgotPasswordResult> {
                            override fun onError(e: Exception?) {
                                hideProgressDialog()
                                // This generic text is the fallback for a null exception or any
                                // type not matched below, for example a network failure.
                                var errorMessage = "エラーが発生しました。再度やり直してください。"
                                if (e is CodeMismatchException) {
                                    errorMessage = "認証コードが違います。"
                                } else if (e is InvalidParameterException) {
                                    errorMessage = "パスワードの形式が無効です。パスワードは6文字以上で入力してください"
                                } else if (e is LimitExceededException) {
                                    errorMessage =
                                        "繰り返し入力を間違えたため、しばらく時間をあけてから再度認証コードを送信してください。"
                                }
                                // The SDK callback is not guaranteed to run on the main thread, so
                                // the dialog is posted to the UI thread.
                                this@PasswordResetConfirmActivity.runOnUiThread {
                                    alert(errorMessage) {
                                        title = "エラー"
                                        positiveButton("OK") { }
                                    }.show()
                                }
                            }

                            override fun onResult(result: ForgotPasswordResult?) {
                                this@PasswordResetConfirmActivity.runOnUiThread {
                                    hideProgressDialog()
                                    alert("パスワードの変更が完了しました。") {
                                        title = "お知らせ"
                                        positiveButton("OK") {
                                            val intent = Intent(
                                                this@PasswordResetConfirmActivity,
                                                LoginAmplifyActivity::class.java
                                            )
                                            // With CLEAR_TOP, if a LoginAmplifyActivity is already
                                            // in the task, the activities above it, including this
                                            // one, are finished and that instance comes to the
                                            // front.
                                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            startActivity(intent)
                                        }
                                    }.show()
                                }
                            }
                        })
                } else {
                    this@PasswordResetConfirmActivity.runOnUiThread {
                        alert("新しいパスワードを入力してください。") {
                            title = "エラー"
                            positiveButton("OK") { }
                        }.show()
                    }
                }
            } else {
                this@PasswordResetConfirmActivity.runOnUiThread {
                    alert("認証コードを入力してください。") {
                        title = "エラー"
                        positiveButton("OK") { }
                    }.show()
                }
            }

        }
    }
}
