/*
 * Fetches the wait info map for the activity's live and, if it has an entry for the activity's
 * event id, updates the position label and the wait time label on the UI thread. When the count is
 * exactly 1, it also shows a starting-soon notice dialog and keeps it in the activity's
 * beforeStartAlert, so that a later update can replace it.
 */
package jp.fendano

import android.app.AlertDialog
import android.widget.TextView
import jp.fendano.api.APIClient
import jp.fendano.response.WaitInfoMap

class OnMessageReceivedWaitInfo(val listener: VideoChatViewActivity.MyChannelListener) : () -> Unit {
    // メッセージ受信時に待ち情報を更新し、順番が1番目ならお知らせを表示する
    override fun invoke() {
        // 待ち順番を更新
        val response = APIClient.fetchWaitInfo(listener.activity.liveId)
        if (response.body() != null) {
            val r = response.body() as WaitInfoMap
            if (r.result.get(listener.activity.eventId) != null) {
                listener.activity.runOnUiThread {
                    val wait_count = r.result.get(listener.activity.eventId)!!.wait_count
                    if (wait_count == 1) {
                        listener.activity.runOnUiThread {
                            // Dismissing the previous notice first means that repeated messages at
                            // position 1 leave one dialog open rather than a stack of them.
                            listener.activity.beforeStartAlert?.dismiss()
                            listener.activity.beforeStartAlert = AlertDialog.Builder(listener.activity)
                                .setTitle("お知らせ")
                                .setMessage("間もなくスタートします！！")
                                .setPositiveButton("OK", { _, _ ->
                                })
                                .show()
                        }
                    }
                    listener.activity.findViewById<TextView>(R.id.number_wait_label).text =
                        "${wait_count} 番目"
                    listener.activity.findViewById<TextView>(R.id.wait_info_label).text =
                        r.result.get(listener.activity.eventId)!!.wait_time_text
                }
            }
        }
    }
}
