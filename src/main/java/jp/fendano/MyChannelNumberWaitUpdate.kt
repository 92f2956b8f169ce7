/*
 * Fetches wait info for the live id and updates only the position label from the entry for the
 * activity's event id. The wait-time label is left untouched.
 */
package jp.fendano

import android.widget.TextView

import jp.fendano.api.APIClient

class MyChannelNumberWaitUpdate(private val listener: VideoUserAllCastViewActivity.MyChannelListener) : () -> Unit {
    override fun invoke() {
        val activity = this.listener.getActivity()
        val r = APIClient.fetchWaitInfo(activity.liveId)
        if (r.body() == null) {
            return
        }
        // The event id is the key into the result map, and a missing key skips the update.
        if (r.body()!!.result[activity.eventId] == null) {
            return
        }

        activity.runOnUiThread {
            activity.findViewById<TextView>(R.id.number_wait_label).text = "${r.body()!!.result[activity.eventId]!!.wait_count} 番目"
        }
    }
}
