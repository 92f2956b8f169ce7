/*
 * Shows the fetched live list from the activity's apiResult. It builds the adapter, keeps it on
 * the activity and attaches it to the list view. Tapping a row enters that row's auction_id, with
 * a 4G-recommendation prompt first on Wi‑Fi. Afterwards it scrolls to next_index and shows the buy
 * button when the list is empty.
 */
package jp.fendano

import android.view.View
import android.widget.ListView
import android.widget.TextView
import jp.fendano.util.isWifiConnected
import jp.fendano.util.realSmoothScrollToPosition
import org.jetbrains.anko.alert

/**
 * 通信結果を画面に表示
 */
class LoadDataSuccessRunnable(private val activity: UserLiveListActivity) : Runnable {
    override fun run() {
        // データを持ったlistViewをセット
        activity.LiveListAdapter = UserLiveListAdapter(activity, 0, activity.apiResult!!.result,
                activity.apiResult!!.next_index)
        val listView: ListView = activity.findViewById(R.id.userLiveListView)
        listView.adapter = activity.LiveListAdapter
        // タッチ時のイベント定義
        listView.setOnItemClickListener { _, _, position, _ ->
            if (isWifiConnected(activity) && activity.isRecommend4GeachLive) {
                activity.alert(activity.recommend4Gmessage) {
                    title = "推奨環境は「4G」"
                    // position is looked up in apiResult as it is at tap time, not in the list
                    // captured by the adapter.
                    positiveButton("このまま入室") { activity.moveToVideoView(activity.apiResult!!.result[position].auction_id) }
                    negativeButton("ネットワークを切り替える") {}
                }.show()
            } else {
                println(activity.apiResult!!.result[position])
                activity.moveToVideoView(activity.apiResult!!.result[position].auction_id)
            }
        }
        // next_indexがある場合は、その位置へスクロール
        activity.apiResult!!.next_index?.apply {
            // Uses the same next_index given to the adapter; when it is null no scrolling happens.
            listView.realSmoothScrollToPosition(activity.apiResult!!.next_index!!)
        }
        // 結果が空の場合は購入ボタンを表示
        activity.apiResult!!.result.ifEmpty { activity.findViewById<TextView>(R.id.buttonLiveBuy).visibility = View.VISIBLE }
    }
}
