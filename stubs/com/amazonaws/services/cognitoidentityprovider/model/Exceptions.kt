// Stand-in for the Cognito user pool service exceptions thrown by the AWSMobileClient / CognitoUserPool stand-ins.
package com.amazonaws.services.cognitoidentityprovider.model

import com.amazonaws.AmazonServiceException

class CodeMismatchException(message: String) : AmazonServiceException(message) { init { describe() } }

class InvalidParameterException(message: String) : AmazonServiceException(message) { init { describe() } }

class LimitExceededException(message: String) : AmazonServiceException(message) { init { describe() } }

class NotAuthorizedException(message: String) : AmazonServiceException(message) { init { describe() } }

class UserNotConfirmedException(message: String) : AmazonServiceException(message) { init { describe() } }

class UsernameExistsException(message: String) : AmazonServiceException(message) { init { describe() } }

private fun AmazonServiceException.describe() {
    errorCode = javaClass.simpleName
    errorType = AmazonServiceException.ErrorType.Client
    statusCode = 400
    serviceName = "AmazonCognitoIdentityProvider"
}
