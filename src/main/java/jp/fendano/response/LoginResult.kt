/*
 * Wraps a login outcome whose only field, error, may be null.
 */
package jp.fendano.response

data class LoginResult(
    val error: String?
)
