// Stand-in for Google Firebase Auth: in-memory email accounts with email-link and password sign-in. Sign-in links are
// "mailed" to the log; a test reads them with FirebaseAuth.getInstance().lastEmailLink(email). Every Task is complete
// when returned; play-services-tasks delivers its listeners on the main thread.
package com.google.firebase.auth

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String?)

    private val accounts = HashMap<String, Account>() // keyed by the lower-cased email, as are links
    private val links = HashMap<String, String>()
    private val unusedCodes = HashMap<String, String>() // oobCode -> lower-cased email
    private val random = SecureRandom()

    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun isSignInWithEmailLink(link: String): Boolean = param(link, "mode") == "signIn" && !param(link, "oobCode").isNullOrEmpty()

    @Synchronized fun sendSignInLinkToEmail(email: String, settings: ActionCodeSettings): Task<Void> {
        if (!isEmail(email)) return Tasks.forException(badEmail())
        val code = randomId(40).also { unusedCodes[it] = email.lowercase() }
        val link = settings.url + (if ('?' in settings.url) "&" else "?") + "mode=signIn&oobCode=$code&continueUrl=" + URLEncoder.encode(settings.url, "UTF-8")
        links[email.lowercase()] = link
        println("sign-in link for $email: $link")
        runCatching { Log.i("FirebaseStandIn", "sign-in link for $email: $link") }
        return Tasks.forResult(null)
    }

    /** The last sign-in link "mailed" to [email], or null if none was sent. */
    @Synchronized fun lastEmailLink(email: String): String? = links[email.lowercase()]

    @Synchronized fun signInWithEmailLink(email: String, link: String): Task<AuthResult> {
        val code = param(link, "oobCode")
        if (code == null || unusedCodes[code] != email.lowercase()) return Tasks.forException(FirebaseAuthActionCodeException("ERROR_INVALID_ACTION_CODE",
            "The action code is invalid. This can happen if the code is malformed, expired, or has already been used."))
        unusedCodes.remove(code)
        return signIn(accounts.getOrPut(email.lowercase()) { Account(FirebaseUser(randomId(28), email), null) })
    }

    @Synchronized fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = when {
        !isEmail(email) -> Tasks.forException(badEmail())
        email.lowercase() in accounts -> Tasks.forException(FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."))
        password.length < 6 -> Tasks.forException(FirebaseAuthInvalidCredentialsException("ERROR_WEAK_PASSWORD",
            "The given password is invalid. [ Password should be at least 6 characters ]"))
        else -> signIn(Account(FirebaseUser(randomId(28), email), password).also { accounts[email.lowercase()] = it })
    }

    @Synchronized fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email.lowercase()]
        return when {
            !isEmail(email) -> Tasks.forException(badEmail())
            account == null -> Tasks.forException(FirebaseAuthInvalidCredentialsException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted."))
            account.password != password -> Tasks.forException(FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                "The password is invalid or the user does not have a password."))
            else -> signIn(account)
        }
    }

    fun signOut() { currentUser = null }

    private fun signIn(account: Account): Task<AuthResult> = Tasks.forResult(AuthResult(account.user)).also { currentUser = account.user }

    private fun isEmail(email: String) = email.indexOf('@') in 1 until email.length - 1

    private fun badEmail() = FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")

    private fun randomId(length: Int) = String(CharArray(length) { ALPHABET[random.nextInt(ALPHABET.length)] })

    private fun param(link: String, name: String): String? = link.substringAfter('?', "").substringBefore('#').split('&')
        .map { it.split('=', limit = 2) }.firstOrNull { it[0] == name }?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }

    companion object {
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}
