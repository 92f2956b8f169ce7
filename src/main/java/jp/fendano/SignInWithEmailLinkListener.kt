/*
 * Bridges a Firebase sign-in result to the app's own login. The signed-in user's ID token is
 * fetched asynchronously, and loginLogic then sends it to the API.
 */
package jp.fendano

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult

/**
 * A finished Firebase sign-in: the signed-in user's ID token goes to loginLogic, a failure to
 * handleError.
 */
class SignInWithEmailLinkListener(private val activity: PasswordlessActivity) : OnCompleteListener<AuthResult> {
    override fun onComplete(task: Task<AuthResult>) {
        if (!task.isSuccessful) {
            activity.handleError(task.exception)
            return
        }
        // The !! calls assume a successful task always carries a user. Passing false lets Firebase
        // return the cached token and refresh it only when it has expired.
        task.result!!.user!!.getIdToken(false).addOnCompleteListener { tokenTask ->
            if (tokenTask.isSuccessful) {
                // The token must be present on success, or this !! throws inside the listener.
                activity.loginLogic(tokenTask.result!!.token!!)
            } else {
                activity.handleError(tokenTask.exception)
            }
        }
    }
}

// A password sign-in ends the same way as a sign-in with the emailed link.
typealias SignInWithPassWordListener = SignInWithEmailLinkListener
