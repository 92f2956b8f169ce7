// Stand-in for AWSMobileClient's result classes (sign-in, sign-up, forgot-password results and tokens).
package com.amazonaws.mobile.client.results

class SignInResult(val signInState: SignInState)

enum class SignInState { SMS_MFA, NEW_PASSWORD_REQUIRED, DONE, UNKNOWN }

class SignUpResult(val confirmationState: Boolean, val userCodeDeliveryDetails: UserCodeDeliveryDetails?, val userSub: String?)

class UserCodeDeliveryDetails(val destination: String, val deliveryMedium: String, val attributeName: String)

class ForgotPasswordResult(val state: ForgotPasswordState)

enum class ForgotPasswordState { CONFIRMATION_CODE, DONE }

class Tokens(val accessToken: Token, val idToken: Token, val refreshToken: Token)

class Token(val tokenString: String)
