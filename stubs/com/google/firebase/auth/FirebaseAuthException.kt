// Stand-in for Google Firebase Auth's exceptions (error code + message).
package com.google.firebase.auth

open class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

class FirebaseAuthActionCodeException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
