/*
 * Fetches the KYC wait position for the activity's live and writes it as a position label into the
 * same wait text view that the information updates use. A missing body or a null result leaves the
 * view unchanged.
 */
package jp.fendano

import android.widget.TextView
import jp.fendano.api.APIClient
import jp.fendano.response.KYCWaitInfoResult

class OnMessageReceivedKycWait(val listener: VideoChatViewActivity.MyChannelListener) : () -> Unit {
    // メッセージ受信時に本人認証までの順番を更新する
    override fun invoke() {
        // KYCの待ち順番を更新
        val response = APIClient.fetchKYCWaitInfo(listener.activity.liveId)
        if (response.body() != null) {
            val r = response.body() as KYCWaitInfoResult
            if (r.result != null) {
                listener.activity.runOnUiThread {
                    listener.activity.findViewById<TextView>(R.id.kyc_wait_info_text).text = "本人認証まで${r.result} 番目"
                }
            }
        }
    }
}
