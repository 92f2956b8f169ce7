/*
 * Fetches the information-queue result for the live id and shows it on the KYC wait label. If the
 * response has no body, it returns without touching the view.
 */
package jp.fendano

import android.widget.TextView

import jp.fendano.api.APIClient

class MyChannelInformationWaitUpdateNoCount(private val listener: VideoUserAllCastViewActivity.MyChannelListener) : () -> Unit {
    override fun invoke() {
        val activity = this.listener.getActivity()
        val r = APIClient.fetchInformationWaitInfo(activity.liveId)
        if (r.body() == null) {
            return
        }
        val result = r.body()!!.result

        activity.runOnUiThread {
            // Unlike the counted variant, no 番目 suffix is added, so the result appears exactly as
            // returned.
            activity.findViewById<TextView>(R.id.kyc_wait_info_text).text = "インフォメーションまで$result"
        }
    }
}
