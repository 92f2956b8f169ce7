/*
 * Fetches wait info for the live id. If an entry exists for the activity's event id, it posts both
 * the position and the wait-time text on the UI thread. Otherwise it returns quietly.
 */
package jp.fendano

import android.widget.TextView

import jp.fendano.api.APIClient

class MyChannelWaitInfoUpdate(private val listener: VideoUserAllCastViewActivity.MyChannelListener) : () -> Unit {
    override fun invoke() {
        val activity = this.listener.getActivity()
        val r = APIClient.fetchWaitInfo(activity.liveId)
        if (r.body() == null) {
            return
        }
        // The body and this entry are checked here on the calling thread. The lambda below reads
        // them again with !!.
        if (r.body()!!.result[activity.eventId] == null) {
            return
        }

        activity.runOnUiThread {
            // For example, a wait_count of 4 makes the label read "4 番目".
            val waitCount = r.body()!!.result[activity.eventId]!!.wait_count
            activity.findViewById<TextView>(R.id.number_wait_label).text = "${waitCount} 番目"
            activity.findViewById<TextView>(R.id.wait_info_label).text = r.body()!!.result[activity.eventId]!!.wait_time_text
        }
    }
}
