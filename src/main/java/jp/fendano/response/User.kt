/*
 * Holds a user's last and first name, an optional email and image, and an integer point count.
 */
package jp.fendano.response

data class User(
    val last_name: String,
    val first_name: String,
    val email: String?,
    val image: String?,
    val point: Int
)
