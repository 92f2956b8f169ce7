package jp.fendano.response

/**
 * A non-null error means the server refused the registration.
 */
data class RegisterResult(
    val error: String?
)
