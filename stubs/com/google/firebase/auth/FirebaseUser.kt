// Stand-in for Google Firebase Auth's FirebaseUser, AuthResult and GetTokenResult. ID tokens are JWTs signed with
// HMAC-SHA256 under a random per-process key (claims sub, user_id, email, exp, iat), valid for an hour.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    private var idToken: String? = null
    private var expiresAt = 0L

    @Synchronized fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val now = System.currentTimeMillis() / 1000
        if (forceRefresh || idToken == null || now > expiresAt - 300) {
            expiresAt = now + 3600
            val claims = JSONObject().put("sub", uid).put("user_id", uid).put("email", email).put("exp", expiresAt).put("iat", now)
            val unsigned = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
            idToken = unsigned + "." + b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }.doFinal(unsigned.toByteArray()))
        }
        return Tasks.forResult(GetTokenResult(idToken))
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

private val signingKey = ByteArray(32).also { SecureRandom().nextBytes(it) }

private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
