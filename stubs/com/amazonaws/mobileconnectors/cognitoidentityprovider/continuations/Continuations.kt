// Stand-in for Amazon Cognito's user pool continuations: the app hands its credentials back through
// AuthenticationContinuation; the challenge / MFA continuations are never issued by the stand-in.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations

class AuthenticationDetails(internal val userId: String?, internal val password: String?, internal val validationData: Map<String, String>?)

class AuthenticationContinuation internal constructor(private val onContinue: (AuthenticationDetails?) -> Unit) {
    private var details: AuthenticationDetails? = null
    fun setAuthenticationDetails(authenticationDetails: AuthenticationDetails) { details = authenticationDetails }
    fun continueTask() = onContinue(details)
}

class ChallengeContinuation

class MultiFactorAuthenticationContinuation
