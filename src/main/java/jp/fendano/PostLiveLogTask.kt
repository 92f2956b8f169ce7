/*
 * Sends a live log with the given parameters through the API client. The unchecked cast lets null
 * values go through as they are.
 */
package jp.fendano

import jp.fendano.api.APIClient

class PostLiveLogTask(private val parameters: Map<String, String?>) : () -> Unit {
    override fun invoke() {
        try {
            // Failures are printed, never rethrown.
            APIClient.postLiveLog(parameters as Map<String, Any>)
        } catch (e: Exception) {
            println(e)
        }
    }
}
