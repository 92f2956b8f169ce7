/*
 * Fetches the information wait position for the activity's live. If the response has a body with a
 * non-null result, it posts a position label to the wait text view on the UI thread. The fetch
 * itself runs on whichever thread invokes this.
 */
package jp.fendano

import android.widget.TextView
import jp.fendano.api.APIClient
import jp.fendano.response.InformationWaitInfoResult

class OnMessageReceivedInformationWait(val listener: VideoChatViewActivity.MyChannelListener) : () -> Unit {
    // メッセージ受信時にインフォメーションまでの順番を更新する

    override fun invoke() {
        // インフォメーションの待ち順番を更新
        val response = APIClient.fetchInformationWaitInfo(listener.activity.liveId)
        if (response.body() != null) {
            val r = response.body() as InformationWaitInfoResult
            if (r.result != null) {
                listener.activity.runOnUiThread {
                    listener.activity.findViewById<TextView>(R.id.kyc_wait_info_text).text = "インフォメーションまで${r.result} 番目"
                }
            }
        }
    }
}
