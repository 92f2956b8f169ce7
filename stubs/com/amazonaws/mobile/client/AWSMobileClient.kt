// Stand-in for Amazon Cognito's AWSMobileClient: every call works on the in-memory user store (CognitoStandIn)
// on a new background thread and calls the Callback on that thread, as the real client does.
package com.amazonaws.mobile.client

import android.content.Context
import com.amazonaws.mobile.client.results.*

enum class UserState { SIGNED_IN, SIGNED_OUT }

class UserStateDetails(val userState: UserState)

class AWSMobileClient private constructor() {
    /**
     * The context is ignored here; the real client reads its configuration through it.
     */
    fun initialize(context: Context, callback: Callback<in UserStateDetails>) = async(callback) {
        UserStateDetails(if (CognitoStandIn.currentTokens() != null) UserState.SIGNED_IN else UserState.SIGNED_OUT)
    }

    /**
     * Here validationData is ignored and the state is always DONE; the real client may answer with
     * a challenge, such as a new password.
     */
    fun signIn(username: String, password: String, validationData: Map<String, String>?, callback: Callback<in SignInResult>) =
        async(callback) { CognitoStandIn.signIn(username, password); SignInResult(SignInState.DONE) }

    fun signUp(username: String, password: String, userAttributes: Map<String, String>, validationData: Map<String, String>?,
               callback: Callback<in SignUpResult>) = async(callback) { CognitoStandIn.signUp(username, password, userAttributes) }

    fun confirmSignUp(username: String, code: String, callback: Callback<in SignUpResult>) =
        async(callback) { CognitoStandIn.confirmSignUp(username, code) }

    fun resendSignUp(username: String, callback: Callback<in SignUpResult>) = async(callback) { CognitoStandIn.resendSignUp(username) }

    fun forgotPassword(username: String, callback: Callback<in ForgotPasswordResult>) = async(callback) { CognitoStandIn.forgotPassword(username) }

    fun confirmForgotPassword(password: String, code: String, callback: Callback<in ForgotPasswordResult>) =
        async(callback) { CognitoStandIn.confirmForgotPassword(password, code) }

    fun signOut() = CognitoStandIn.signOut()

    /** The signed-in user's tokens; throws when nobody is signed in. */
    val tokens: Tokens get() = CognitoStandIn.currentTokens() ?: throw Exception("No cached session.")

    fun getTokens(callback: Callback<in Tokens>) = async(callback) { tokens }

    private fun <R> async(callback: Callback<in R>, work: () -> R) = Thread({
        val result = try { work() } catch (e: Exception) { callback.onError(e); return@Thread }
        callback.onResult(result)
    }, "AWSMobileClient-standin").apply { isDaemon = true }.start()

    companion object {
        private val instance = AWSMobileClient()
        @JvmStatic fun getInstance(): AWSMobileClient = instance
    }
}
