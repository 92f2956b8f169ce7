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
class LoadDataSuccessRunnable(private val outer: UserLiveListActivity.LoadDataResultAction) : Runnable {
    /**
     * Builds the list from apiResult; it touches views, so it must run on the UI thread.
     */
    override fun run() {
        // データを持ったlistViewをセット
        outer.outer.LiveListAdapter = UserLiveListAdapter(outer.outer, 0, outer.outer.apiResult!!.result,
                outer.outer.apiResult!!.next_index)
        val listView: ListView = outer.outer.findViewById(R.id.userLiveListView)
        listView.adapter = outer.outer.LiveListAdapter
        // タッチ時のイベント定義
        listView.setOnItemClickListener { _, _, position, _ ->
            if (isWifiConnected(outer.outer) && outer.outer.isRecommend4GeachLive) {
                outer.outer.alert(outer.outer.recommend4Gmessage) {
                    title = "推奨環境は「4G」"
                    // position indexes result, the same list the adapter was built from.
                    positiveButton("このまま入室") { outer.outer.moveToVideoView(outer.outer.apiResult!!.result[position].auction_id) }
                    negativeButton("ネットワークを切り替える") {}
                }.show()
            } else {
                println(outer.outer.apiResult!!.result[position])
                outer.outer.moveToVideoView(outer.outer.apiResult!!.result[position].auction_id)
            }
        }
        // next_indexがある場合は、その位置へスクロール
        outer.outer.apiResult!!.next_index?.apply {
            listView.realSmoothScrollToPosition(outer.outer.apiResult!!.next_index!!)
        }
        // 結果が空の場合は購入ボタンを表示
        outer.outer.apiResult!!.result.ifEmpty { outer.outer.findViewById<TextView>(R.id.buttonLiveBuy).visibility = View.VISIBLE }
    }
}
