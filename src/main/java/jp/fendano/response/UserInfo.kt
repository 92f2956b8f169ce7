package jp.fendano.response

/**
 * A non-null force_update asks for an update with title, message and url.
 */
data class UserInfo(
    val force_update: Boolean?,
    val title: String?,
    val message: String?,
    val url: String?,
    val result: User
)
