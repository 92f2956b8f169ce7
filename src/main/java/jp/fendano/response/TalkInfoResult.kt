/*
 * Wraps one non-null TalkInfo as result, whose end_time may still be null.
 */
package jp.fendano.response

data class TalkInfoResult(
    val result: TalkInfo        //トーク情報
)
