package jp.fendano.response

/**
 * The position in the identity check queue, or null when there is none.
 */
data class KYCWaitInfoResult(
    val result: Int?
)
