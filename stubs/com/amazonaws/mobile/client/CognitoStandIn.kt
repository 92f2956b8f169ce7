// Stand-in for the Amazon Cognito user pool service: the one in-memory user store behind the AWSMobileClient and
// CognitoUserPool stand-ins. As the app's pool does, sign-up makes a confirmed account and still mails a code that
// verifies the email; the store starts with a few unconfirmed accounts made before that (seeded below), which
// login sends to verification. Verification codes are "mailed" to the log; a test reads them with lastCode(email).
package com.amazonaws.mobile.client

import android.util.Base64
import android.util.Log
import com.amazonaws.mobile.client.results.*
import com.amazonaws.services.cognitoidentityprovider.model.*
import org.json.JSONObject
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object CognitoStandIn {
    private class User(val email: String, var password: String, val attributes: Map<String, String>,
                       var confirmed: Boolean = false, val sub: String = UUID.randomUUID().toString())

    private const val BAD_CODE = "Invalid verification code provided, please try again."
    private const val NOT_FOUND = "Username/client id combination not found."
    private const val SHORT_PASSWORD = "Password did not conform with policy: Password not long enough"
    // the maps are keyed by the lower-cased email: usernames are case-insensitive
    private val users = listOf(
        User("sakura@example.com", "sakura01", mapOf("email" to "sakura@example.com", "given_name" to "さくら", "family_name" to "佐藤")),
        User("yui@example.com", "yui0202", mapOf("email" to "yui@example.com", "given_name" to "結衣", "family_name" to "鈴木")),
        User("mei@example.com", "mei0303", mapOf("email" to "mei@example.com", "given_name" to "芽衣", "family_name" to "高橋")),
    ).associateByTo(HashMap()) { it.email.lowercase() }
    private val codes = HashMap<String, String>() // the last code sent; only it is valid
    private val sentInRow = HashMap<String, Int>()
    private var pendingReset: String? = null
    private var signedIn: User? = null
    private var tokens: Tokens? = null
    private var expiresAt = 0L
    private val random = SecureRandom()
    private val key = ByteArray(32).also(random::nextBytes)

    /** The last verification code "mailed" to [email], or null if none was sent. */
    @Synchronized fun lastCode(email: String): String? = codes[email.lowercase()]

    @Synchronized internal fun signIn(username: String, password: String): Tokens {
        val user = users[username.lowercase()]?.takeIf { it.password == password } ?: throw NotAuthorizedException("Incorrect username or password.")
        if (!user.confirmed) throw UserNotConfirmedException("User is not confirmed.")
        signedIn = user
        return newTokens(user)
    }

    @Synchronized internal fun signUp(username: String, password: String, attributes: Map<String, String>): SignUpResult {
        if (username.lowercase() in users) throw UsernameExistsException("An account with the given email already exists.")
        if ('@' !in username) throw InvalidParameterException("Invalid email address format.")
        if (password.length < 6) throw InvalidParameterException(SHORT_PASSWORD)
        val user = User(username, password, HashMap(attributes), confirmed = true)
        sendCode(user)
        users[username.lowercase()] = user
        return SignUpResult(true, delivery(user), user.sub)
    }

    @Synchronized internal fun confirmSignUp(username: String, code: String): SignUpResult {
        val user = users[username.lowercase()] ?: throw NotAuthorizedException(NOT_FOUND)
        if (codes[user.email.lowercase()] != code) throw CodeMismatchException(BAD_CODE)
        user.confirmed = true
        sentInRow.remove(user.email.lowercase())
        return SignUpResult(true, null, user.sub)
    }

    @Synchronized internal fun resendSignUp(username: String): SignUpResult {
        val user = users[username.lowercase()] ?: throw InvalidParameterException(NOT_FOUND)
        sendCode(user)
        return SignUpResult(false, delivery(user), user.sub)
    }

    @Synchronized internal fun forgotPassword(username: String): ForgotPasswordResult {
        val user = users[username.lowercase()] ?: throw InvalidParameterException(NOT_FOUND)
        sendCode(user)
        pendingReset = user.email.lowercase()
        return ForgotPasswordResult(ForgotPasswordState.CONFIRMATION_CODE)
    }

    @Synchronized internal fun confirmForgotPassword(password: String, code: String): ForgotPasswordResult {
        val user = pendingReset?.takeIf { codes[it] == code }?.let { users[it] } ?: throw CodeMismatchException(BAD_CODE)
        if (password.length < 6) throw InvalidParameterException(SHORT_PASSWORD)
        user.password = password; user.confirmed = true; pendingReset = null
        sentInRow.remove(user.email.lowercase())
        return ForgotPasswordResult(ForgotPasswordState.DONE)
    }

    @Synchronized internal fun signOut() { signedIn = null; tokens = null }

    /** The signed-in user's tokens (renewed near expiry), or null when signed out. */
    @Synchronized internal fun currentTokens(): Tokens? {
        val user = signedIn ?: return null
        return if (System.currentTimeMillis() / 1000 > expiresAt - 60) newTokens(user) else tokens
    }

    private fun sendCode(user: User) {
        val sent = sentInRow[user.email.lowercase()] ?: 0
        if (sent >= 5) throw LimitExceededException("Attempt limit exceeded, please try after some time.")
        val code = "%06d".format(random.nextInt(1_000_000))
        sentInRow[user.email.lowercase()] = sent + 1
        // Each code here stays valid until the next one replaces it; Cognito's codes also expire
        // after a set time.
        codes[user.email.lowercase()] = code
        println("code for ${user.email}: $code")
        runCatching { Log.i("CognitoStandIn", "code for ${user.email}: $code") }
    }

    private fun delivery(user: User): UserCodeDeliveryDetails {
        val domain = user.email.substringAfter('@')
        val tld = domain.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        return UserCodeDeliveryDetails("${user.email.first()}***@${domain.take(1)}***$tld", "EMAIL", "email")
    }

    private fun newTokens(user: User): Tokens {
        val now = System.currentTimeMillis() / 1000
        expiresAt = now + 3600
        val claims = JSONObject().put("sub", user.sub).put("email", user.email)
            .put("given_name", user.attributes["given_name"]).put("family_name", user.attributes["family_name"]) // null: left out
            .put("exp", expiresAt).put("iat", now).put("token_use", "id")
        val unsigned = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
        // Signed with HMAC-SHA256 under a key drawn at start-up. Cognito signs its ID tokens with
        // RS256 under keys it publishes, so only this process could verify these.
        val idToken = unsigned + "." + b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(unsigned.toByteArray()))
        // Here the access and refresh tokens are plain random bytes; Cognito's access token is
        // itself a signed JWT with claims.
        return Tokens(Token(b64(ByteArray(48).also(random::nextBytes))), Token(idToken), Token(b64(ByteArray(96).also(random::nextBytes))))
            .also { tokens = it }
    }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
