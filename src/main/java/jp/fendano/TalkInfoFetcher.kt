/*
 * Fetches talk info for the activity's live ID and, only when an end time is returned, stores it
 * on the activity and starts a timer that refreshes the remaining time.
 */
package jp.fendano

import java.util.Timer
import jp.fendano.api.APIClient
import kotlin.concurrent.schedule

class TalkInfoFetcher(val activity: VideoUserAllCastViewActivity) : () -> Unit {
    override fun invoke() {
        // Talk情報の取得
        val response = APIClient.fetchTalkInfo(activity.liveId)
        // A null body throws here, and no countdown starts.
        val talkInfo = response.body()!!
        if (talkInfo.result.end_time != null) {
            activity.endTIme = talkInfo.result.end_time

            // 終了時間表示のカウントダウン処理の起動
            val timer = Timer()
            activity.timer = timer
            // Runs immediately, then every 1000 ms, on the Timer's own background thread.
            timer.schedule(0, 1000) {
                activity.updateRemainTime()
            }
        }
    }

}
