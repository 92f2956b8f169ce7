/*
 * Holds a list of Live entries with network-quality, update, network-test and text settings;
 * next_index, force_update, title, message and url are nullable, and only
 * background_after_kyc_text is mutable.
 */
package jp.fendano.response

/**
 * Data class equality and hashCode cover every field, so changing the var changes an instance's
 * hash.
 */
data class LiveMineApiResponse(
    val result: List<Live>,
    val accept_network_quality: Int,
    val min_accept_network_quality: Int,
    val next_index: Int?,
    val force_update: Boolean?,
    val title: String?,
    val message: String?,
    val url: String?,
    val recommend_4g_message: String,
    val is_recommend_4g: Boolean,
    val is_recommend_4g_each_live: Boolean,
    val enable_network_test: Boolean,
    val enable_network_test_before_enter_live: Boolean,
    val disable_reload_button_time: Long,
    val information_text: String,
    val forced_termination_text: String,
    val kyc_again_text: String,
    val pending_text: String,
    val fraud_text: String,
    var background_after_kyc_text: String
)
