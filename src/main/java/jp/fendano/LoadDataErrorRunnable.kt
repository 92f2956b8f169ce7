package jp.fendano

import android.content.Intent
import android.net.Uri
import org.jetbrains.anko.alert

/**
 * お知らせを表示し、OKでURLを開く
 */
class LoadDataErrorRunnable(private val outer: UserLiveListActivity.LoadDataResultAction) : Runnable {
    /**
     * Title, message and url must all be non-null, or this throws when the dialog is built.
     */
    override fun run() {
        outer.outer.alert(outer.outer.apiResult!!.message!!) {
            title = outer.outer.apiResult!!.title!!
            positiveButton("OK") {
                val uri = Uri.parse(outer.outer.apiResult!!.url!!)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // Needed so the browser opens in its own task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                outer.outer.startActivity(intent)
            }
        }.show()
    }

}
