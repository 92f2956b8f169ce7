/*
 * Fetches the wait info map for the activity's live and looks up the entry for the activity's
 * event id. On the UI thread it shows that entry's wait count as a position label and its wait
 * time text in a second label.
 */
package jp.fendano

import android.widget.TextView
import jp.fendano.api.APIClient
import jp.fendano.response.WaitInfoMap

class OnMessageReceivedNumberAndInfo(val listener: VideoChatViewActivity.MyChannelListener) : () -> Unit {
    // wait_countとwait_timeをあわせて更新する
    override fun invoke() {
        // 待ち順番を更新
        val response = APIClient.fetchWaitInfo(listener.activity.liveId)
        if (response.body() != null) {
            val r = response.body() as WaitInfoMap
            // If the map has no entry for this event, neither label changes; the entry is looked
            // up again inside the UI block.
            if (r.result.get(listener.activity.eventId) != null) {
                listener.activity.runOnUiThread {
                    listener.activity.findViewById<TextView>(R.id.number_wait_label).text =
                        "${r.result.get(listener.activity.eventId)!!.wait_count} 番目"
                    listener.activity.findViewById<TextView>(R.id.wait_info_label).text =
                        r.result.get(listener.activity.eventId)!!.wait_time_text
                }
            }
        }
    }
}
