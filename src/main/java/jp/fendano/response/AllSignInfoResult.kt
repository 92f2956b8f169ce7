/*
 * Wraps an optional NextCast, whose three strings name a live, a channel and an event.
 */
package jp.fendano.response

/**
 * The next cast of the same event, or a null result when there is none.
 */
data class AllSignInfoResult(
    val result: NextCast?
)

data class NextCast(
    val live_id: String,
    val channel: String,
    val event_id: String
)
