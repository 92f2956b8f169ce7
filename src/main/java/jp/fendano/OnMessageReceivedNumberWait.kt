/*
 * Updates only the position label. It fetches the wait info map for the activity's live and, if
 * the map holds an entry for the activity's event id, shows that entry's wait count on the UI
 * thread, so a count of 2 becomes a second-place label.
 */
package jp.fendano

import android.widget.TextView
import jp.fendano.api.APIClient
import jp.fendano.response.WaitInfoMap

class OnMessageReceivedNumberWait(val listener: VideoChatViewActivity.MyChannelListener) : () -> Unit {
    // メッセージ受信時に待ち順番の表示を更新する

    override fun invoke() {
        // 待ち順番を更新
        val response = APIClient.fetchWaitInfo(listener.activity.liveId)
        if (response.body() != null) {
            val r = response.body() as WaitInfoMap
            if (r.result.get(listener.activity.eventId) != null) {
                listener.activity.runOnUiThread {
                    listener.activity.findViewById<TextView>(R.id.number_wait_label).text =
                        "${r.result.get(listener.activity.eventId)!!.wait_count} 番目"
                }
            }
        }
    }
}
