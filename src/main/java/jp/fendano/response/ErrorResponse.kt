package jp.fendano.response

/**
 * Body of a 4xx or 5xx answer: the message to show and an optional page to open.
 */
data class ErrorResponse(
    val error: String?,
    val url: String?
)
