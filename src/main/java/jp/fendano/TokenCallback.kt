/*
 * Turns AWSMobileClient's token callback into a coroutine result by resuming the continuation
 * once. It passes the ID token string on success and null when there are no tokens or an error
 * occurs.
 */
package jp.fendano

import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.Tokens
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class TokenCallback(private val future: Continuation<String?>) : Callback<Tokens> {
    override fun onResult(result: Tokens?) {
        if (result != null) {
            val token = result.idToken.tokenString
            // 受け取ったトークンを渡す
            future.resume(token)
        } else {
            future.resume(null)
        }
    }

    override fun onError(e: Exception?) {
        println("トークンException: $e")
        // The error is only printed, so the caller sees null rather than an exception.
        future.resume(null)
    }
}
