/*
 * Keeps one Cognito user pool for the whole process, plus the session and device that the last
 * sign-in passed in. The two setters only store their arguments, and getPool always returns the
 * same pool instance.
 */
package jp.fendano

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession

/**
 * The Cognito user pool that the email sign-in screen signs in against, and what its last sign-in
 * gave.
 */
object AppHelper {
    private val userPool = CognitoUserPool()
    private var currSession: CognitoUserSession? = null
    private var device: CognitoDevice? = null

    fun getPool(): CognitoUserPool = userPool

    fun setCurrSession(session: CognitoUserSession?) {
        currSession = session
    }

    fun newDevice(newDevice: CognitoDevice?) {
        device = newDevice
    }
}
