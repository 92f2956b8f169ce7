// Stand-in for Amazon Cognito's AuthenticationHandler (Java, so Kotlin callers may override with nullable parameters).
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.*;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.*;

public interface AuthenticationHandler {
    void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice);
    void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId);
    void getMFACode(MultiFactorAuthenticationContinuation continuation);
    void authenticationChallenge(ChallengeContinuation continuation);
    void onFailure(Exception exception);
}
