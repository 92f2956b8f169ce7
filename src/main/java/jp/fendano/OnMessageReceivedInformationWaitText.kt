/*
 * Makes the same fetch as the numbered information-wait update, but appends the result to the
 * label as it is, with no position suffix. A missing body or a null result leaves the wait text
 * view unchanged.
 */
package jp.fendano

import android.widget.TextView
import jp.fendano.api.APIClient
import jp.fendano.response.InformationWaitInfoResult

class OnMessageReceivedInformationWaitText(val listener: VideoChatViewActivity.MyChannelListener) : () -> Unit {
    // メッセージ受信時にインフォメーションまでの待ち情報をそのまま表示する

    override fun invoke() {
        // インフォメーションの待ち情報を更新
        val response = APIClient.fetchInformationWaitInfo(listener.activity.liveId)
        if (response.body() != null) {
            val r = response.body() as InformationWaitInfoResult
            if (r.result != null) {
                listener.activity.runOnUiThread {
                    listener.activity.findViewById<TextView>(R.id.kyc_wait_info_text).text = "インフォメーションまで${r.result}"
                }
            }
        }
    }
}
