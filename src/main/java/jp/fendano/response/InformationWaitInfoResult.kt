package jp.fendano.response

/**
 * The position in the information queue, or null when there is none.
 */
data class InformationWaitInfoResult(
    val result: Int?
)
