/*
 * Holds the details of one live session as a read-only record, with Kotlin generating equals,
 * hashCode, toString and copy.
 */
package jp.fendano.response

/**
 * Only end_time is nullable, so readers must handle its absence; all other properties are
 * non-null.
 */
data class LiveDetail (
    val id: String,
    val user_id: String,
    val cast_id: String,
    val end_time: String?,
    val event_id: String,
    val guide_image: String,
    val information_wait_count: Int,
    val kyc_wait_count: Int,
    val information_center: Boolean,
    val user_name: String,
    val user_image: String,
    val cast_name: String,
    val cast_image: String,
    val is_user: Boolean,
    val video_mode: String,
    val channel: String,
    val channel_kyc: String,
    val diff_end_time: Double,
    val diff_start_time: Double,
    val channel_profile: String,
    val accept_network_quality: Int,
    val show_network_unstable: Boolean,
    val ban: Boolean,
    val capacity: Int,
    val is_broadcast: Boolean,
    val campaign_name: String,
    val all_cast: Boolean
)
