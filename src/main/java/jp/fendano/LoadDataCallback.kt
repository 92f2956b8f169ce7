/*
 * Turns a token result into a live-list load: a worker thread calls APIClient.fetchUserLiveList
 * with the ID token string and stores the response body in activity.apiResult. The force_update
 * check then either posts LoadDataErrorRunnable or copies the settings onto activity fields. The
 * activity is shared state, written from the worker thread before a runnable is posted to the UI
 * thread. Failures from the request or the !! unwraps go to activity.handleError.
 */
package jp.fendano

import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.Tokens
import jp.fendano.api.APIClient
import kotlin.concurrent.thread

/**
 * Fetches the live list with the ID token, copies its settings onto the activity, then posts
 * LoadDataSuccessRunnable to the UI thread.
 */
class LoadDataCallback(val activity: UserLiveListActivity) : Callback<Tokens> {

    override fun onResult(result: Tokens?) {
        // A null token result does nothing: no request, no runnable, no error handling.
        if (result != null) {
            val idToken = result.idToken
            val tokenString = idToken.tokenString
            // The request must run off the main thread, so every activity field below is written
            // from this worker thread.
            thread {
                try {
                    // The !! on tokenString or on body() throws a NullPointerException, which the
                    // catch below hands to handleError.
                    val response = APIClient.fetchUserLiveList(tokenString!!)
                    activity.apiResult = response.body()!!

                    // Any non-null force_update skips every assignment below and never posts
                    // LoadDataSuccessRunnable.
                    if (activity.apiResult!!.force_update != null ) {
                        activity.runOnUiThread(LoadDataErrorRunnable(activity))
                    } else {
                        // These copies come first because enableNetworkTest, assigned a few lines
                        // down, is read by the branch below.
                        activity.maxAcceptNetworkQuality = activity.apiResult!!.accept_network_quality
                        activity.minAcceptNetworkQuality = activity.apiResult!!.min_accept_network_quality
                        activity.recommend4Gmessage = activity.apiResult!!.recommend_4g_message
                        activity.isRecommend4G = activity.apiResult!!.is_recommend_4g
                        activity.isRecommend4GeachLive = activity.apiResult!!.is_recommend_4g_each_live
                        activity.enableNetworkTest = activity.apiResult!!.enable_network_test
                        activity.enableNetworkTestBeforeEnterLive = activity.apiResult!!.enable_network_test_before_enter_live
                        activity.disableReloadButtonTime = activity.apiResult!!.disable_reload_button_time
                        activity.information_text = activity.apiResult!!.information_text
                        activity.forced_termination_text = activity.apiResult!!.forced_termination_text
                        activity.kyc_again_text = activity.apiResult!!.kyc_again_text
                        activity.pending_text = activity.apiResult!!.pending_text
                        activity.fraud_text = activity.apiResult!!.fraud_text
                        activity.background_after_kyc_text = activity.apiResult!!.background_after_kyc_text
                        // The network test or the 4G alert runs only when both permission flags
                        // are true, and either call is made from this worker thread.
                        if (activity.isPermitAudio && activity.isPermitCamera) {
                            if (activity.enableNetworkTest) {
                                activity.networkTest(false)
                            } else {
                                activity.show4GRecommentAlert()
                            }
                        }
                        // Posted whatever the permission flags are, and only after networkTest or
                        // show4GRecommentAlert has returned.
                        activity.runOnUiThread(LoadDataSuccessRunnable(activity))
                    }
                } catch (e: Exception) {
                    activity.handleError(e)
                }
            }

        }
    }

    /**
     * A token failure is only printed: no list is loaded and handleError is not called.
     */
    override fun onError(e: Exception?) {
        println("トークンException: $e")
    }
}
