/*
 * Handles the result of a token request by asking the API, on a background thread, for the next
 * cast. The request uses the ID token and the activity's current event and live ids. A failed call
 * reports an error on the UI thread, and a null result finishes the activity. Otherwise the
 * activity's ids and channel are replaced before it joins the next channel.
 */
package jp.fendano

import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.Tokens

import jp.fendano.api.APIClient

import kotlin.concurrent.thread

class GoNextMemberCallback(private val activity: VideoUserAllCastViewActivity) : Callback<Tokens> {
    override fun onResult(result: Tokens?) {
        // A null token result is ignored: nothing is fetched and nothing is reported.
        result?.let { tokens ->
            val userToken = tokens.idToken.tokenString
            thread {
                val result = try {
                    val r = APIClient.getNextCastWhenUnit(userToken, activity.eventId, activity.liveId)
                    // A null body makes !! throw, which the catch sends to the same error path as
                    // a failed call.
                    r.body()!!.result
                } catch (e: Exception) {
                    activity.runOnUiThread { activity.handleError("Next-Cast-Failed") }
                    return@thread
                }
                if (result == null) {
                    activity.finish()
                    return@thread
                }
                // These three fields must all be set before joinNextChannel, which runs on this
                // background thread.
                activity.liveId = result.live_id
                activity.channelName = result.channel
                activity.eventId = result.event_id
                activity.joinNextChannel()
            }
        }
    }

    override fun onError(e: Exception?) {
        println("トークンException: $e")
        activity.runOnUiThread { activity.handleError("Next-Cast-Failed") }
    }
}
