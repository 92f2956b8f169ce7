/*
 * Completion step of Firebase account creation on the passwordless screen. The progress dialog
 * always closes first, and a success chains straight into a password sign-in with the same
 * credentials.
 */
package jp.fendano

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult

/**
 * A created account signs in with the same email and password; a failure shows its message.
 */
class CreateAccountListener(private val activity: PasswordlessActivity, private val email: String, private val password: String) : OnCompleteListener<AuthResult> {
    override fun onComplete(task: Task<AuthResult>) {
        activity.hideProgressDialog()
        if (task.isSuccessful) {
            activity.signInWithPassWord(email, password)
        } else {
            // An exception without a message falls back to the fixed retry text.
            activity.errorAlert(task.exception?.message ?: "エラーが発生しました。再度やり直してください。")
        }
    }
}
