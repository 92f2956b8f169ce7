/*
 * Fetches wait info for the activity's live id. When the result map has an entry for its event id,
 * it posts the queue position and the wait-time text to two labels on the UI thread.
 */
package jp.fendano

import android.widget.TextView

import jp.fendano.api.APIClient

class MyChannelFullWaitUpdate(private val listener: VideoUserAllCastViewActivity.MyChannelListener) : () -> Unit {
    override fun invoke() {
        val activity = this.listener.getActivity()
        val r = APIClient.fetchWaitInfo(activity.liveId)
        if (r.body() == null) {
            return
        }
        // With no entry for this event, both labels keep their old text.
        if (r.body()!!.result[activity.eventId] == null) {
            return
        }

        activity.runOnUiThread {
            // For example, a wait_count of 3 is shown as "3 番目".
            activity.findViewById<TextView>(R.id.number_wait_label).text = "${r.body()!!.result[activity.eventId]!!.wait_count} 番目"
            activity.findViewById<TextView>(R.id.wait_info_label).text = r.body()!!.result[activity.eventId]!!.wait_time_text
        }
    }
}
