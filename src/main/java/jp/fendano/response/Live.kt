/*
 * Holds one auction and talk record as immutable values, with equality, hashing and copy generated
 * by the data class.
 */
package jp.fendano.response

data class Live(
    val auction_id: String,
    val talk_id: String,
    val open_time: String,
    val close_time: String,
    val published_at: String,
    val voice_only: Boolean,
    val user_voice_only: Boolean,
    val duration: String,
    val current_price: String,
    val type: String,
    val remaining_time: Int,
    val bid_num: Int,
    val cast_name: String,
    val campaign_name: String,
    val alignment_text: String,
    val finished: Boolean,
    val pending: Boolean,
    val ban: Boolean,
    val fraud: Boolean,
    val part: String,
    val image: String,
    val user_name: String,
    val user_image: String,
    val group: String?,
    val information_center: Boolean,
)
