// Stand-in for Amazon Cognito's user pool classes (CognitoUserPool, CognitoUser, CognitoUserSession): sign-in checks
// the credentials in the in-memory store shared with AWSMobileClient (CognitoStandIn) on a background thread and
// delivers the AuthenticationHandler callbacks on the main looper.
package com.amazonaws.mobileconnectors.cognitoidentityprovider

import android.os.Handler
import android.os.Looper
import com.amazonaws.mobile.client.CognitoStandIn
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler

class CognitoUserPool {
    fun getUser(userId: String): CognitoUser = CognitoUser(userId)
}

class CognitoUser internal constructor(private val userId: String) {
    fun getSessionInBackground(handler: AuthenticationHandler) {
        val main = Handler(Looper.getMainLooper())
        val continuation = AuthenticationContinuation { details ->
            Thread({
                val session = try {
                    val tokens = CognitoStandIn.signIn(details?.userId ?: userId, details?.password ?: "")
                    CognitoUserSession(CognitoIdToken(tokens.idToken.tokenString))
                } catch (e: Exception) {
                    main.post { handler.onFailure(e) }
                    return@Thread
                }
                main.post { handler.onSuccess(session, null) }
            }, "CognitoUser-standin").apply { isDaemon = true }.start()
        }
        main.post { handler.getAuthenticationDetails(continuation, userId) }
    }
}

class CognitoUserSession(val idToken: CognitoIdToken)

class CognitoIdToken(val jwtToken: String)

class CognitoDevice
