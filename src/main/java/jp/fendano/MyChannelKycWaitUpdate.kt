/*
 * Fetches the KYC wait result for the live id and writes it as a position on the KYC wait label. A
 * response without a body leaves the label as it was.
 */
package jp.fendano

import android.widget.TextView

import jp.fendano.api.APIClient

class MyChannelKycWaitUpdate(private val listener: VideoUserAllCastViewActivity.MyChannelListener) : () -> Unit {
    override fun invoke() {
        val activity = this.listener.getActivity()
        val r = APIClient.fetchKYCWaitInfo(activity.liveId)
        if (r.body() == null) {
            return
        }
        val result = r.body()!!.result

        activity.runOnUiThread {
            // For example, a result of 5 shows "本人認証まで5 番目".
            activity.findViewById<TextView>(R.id.kyc_wait_info_text).text = "本人認証まで$result 番目"
        }
    }
}
