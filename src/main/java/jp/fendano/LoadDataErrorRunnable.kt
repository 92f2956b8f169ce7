/*
 * Shows an alert with the activity's apiResult message and title, and OK opens apiResult.url
 * through an ACTION_VIEW intent. A null apiResult, message, title or url throws.
 */
package jp.fendano

import android.content.Intent
import android.net.Uri
import org.jetbrains.anko.alert

/**
 * お知らせを表示し、OKでURLを開く
 */
class LoadDataErrorRunnable(private val activity: UserLiveListActivity) : Runnable {
    override fun run() {
        activity.alert(activity.apiResult!!.message!!) {
            title = activity.apiResult!!.title!!
            positiveButton("OK") {
                val uri = Uri.parse(activity.apiResult!!.url!!)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
            }
        }.show()
    }

}
