/*
 * Fetches the information-queue result for the live id and shows it on the KYC wait label as a
 * position. If the response has no body, it returns and leaves the label unchanged.
 */
package jp.fendano

import android.widget.TextView

import jp.fendano.api.APIClient

class MyChannelInformationWaitUpdate(private val listener: VideoUserAllCastViewActivity.MyChannelListener) : () -> Unit {
    override fun invoke() {
        val activity = this.listener.getActivity()
        val r = APIClient.fetchInformationWaitInfo(activity.liveId)
        if (r.body() == null) {
            return
        }
        val result = r.body()!!.result

        activity.runOnUiThread {
            // For example, a result of 2 shows "インフォメーションまで2 番目".
            activity.findViewById<TextView>(R.id.kyc_wait_info_text).text = "インフォメーションまで$result 番目"
        }
    }
}
