/*
 * Fetches the talk info for the activity's live id and, if it has an end time, stores it and
 * starts a timer that refreshes the remaining time.
 */
package jp.fendano

import java.util.Timer
import jp.fendano.api.APIClient
import kotlin.concurrent.schedule

class CastTalkInfoTask(private val activity: VideoChatViewActivity) : () -> Unit {
    override fun invoke() {
        val response = APIClient.fetchTalkInfo(activity.liveId)
        val result = response.body()
        if (result != null) {
            if (result.result.end_time != null) {
                activity.endTIme = result.result.end_time
                println(activity.endTIme)
                val timer = Timer()
                activity.timer = timer
                // The first run is immediate, then it repeats every 1000 ms on the Timer's own
                // thread.
                timer.schedule(0, 1000){
                    activity.updateRemainTime()
                }
            }
        }
    }
}
