/*
 * Finishes the passwordless login against the API. The login request blocks on the worker thread,
 * and then the work switches to the UI thread to close the progress dialog and either alert or go
 * on. Every failure, on either path, ends in the activity's handleError.
 */
package jp.fendano

import android.content.Context
import android.content.Intent
import jp.fendano.api.APIClient

/**
 * Runs on the thread that loginLogic starts: posts the ID token to v1/user/login, then shows the
 * server's error or opens the live list as a user.
 */
class LoginLogicAction(private val activity: PasswordlessActivity, private val idToken: String) : () -> Unit {
    override fun invoke() {
        try {
            val response = APIClient.postLogin(idToken, mapOf("test" to "test"))
            // A response without a body makes this !! throw, and that lands in the catch below
            // like a network failure.
            val error = response.body()!!.error
            activity.runOnUiThread {
                activity.hideProgressDialog()
                if (error != null) {
                    activity.errorAlert(error)
                    return@runOnUiThread
                }
                // The user status is saved before the list opens; apply writes it in the
                // background, so the list may start before the write reaches disk.
                with(activity.getSharedPreferences("DataSave", Context.MODE_PRIVATE).edit()) {
                    putString("status", "user")
                    apply()
                }
                activity.startActivity(Intent(activity, UserLiveListActivity::class.java))
            }
        } catch (e: Exception) {
            activity.handleError(e)
        }
    }
}
