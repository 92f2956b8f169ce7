/*
 * Holds a wait count as an integer and two text values, none of them nullable.
 */
package jp.fendano.response

data class WaitInfo(
    val wait_count: Int,
    val wait_time_text: String,
    val wait_base_text: String
)
