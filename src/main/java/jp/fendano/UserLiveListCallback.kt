/*
 * Fetches the user's live list once an ID token arrives and applies the result to
 * UserLiveListActivity. On a background thread it stores the response in activity.apiResult. A
 * forced update shows an alert that opens the given URL, and processing stops there. Otherwise it
 * copies the texts from the response into the activity, then on the UI thread sets the buy button,
 * refreshes LiveListAdapter and hides the progress dialog. Any exception, from the token callback
 * or the fetch, goes to activity.handleError.
 */
package jp.fendano

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.Tokens
import jp.fendano.api.APIClient
import jp.fendano.girls.R
import kotlin.concurrent.thread
import org.jetbrains.anko.alert

class UserLiveListCallback(private val activity: UserLiveListActivity) : Callback<Tokens> {
            override fun onResult(result: Tokens?) {
                if (result != null) {
                    val token = result.idToken.tokenString
                    // The request runs off the main thread, and all view changes are posted back
                    // with runOnUiThread.
                    thread {
                        try {
                            // A null token or body makes !! throw, and the catch below sends that
                            // to handleError.
                            val response = APIClient.fetchUserLiveList(token!!)
                            activity.apiResult = response.body()!!
                            // Any non-null force_update triggers the update alert, whatever its
                            // value. The title, message and url must also be non-null, or the
                            // UI-thread block throws.
                            if (activity.apiResult!!.force_update != null) {
                                activity.runOnUiThread {
                                    activity.alert(activity.apiResult!!.message!!) {
                                        title = activity.apiResult!!.title!!
                                        positiveButton("OK") {
                                            val uri = Uri.parse(activity.apiResult!!.url!!)
                                            val intent = Intent(Intent.ACTION_VIEW, uri)
                                            // NEW_TASK lets the URL open in whichever app handles
                                            // ACTION_VIEW, as a separate task.
                                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                            activity.startActivity(intent)
                                        }
                                    }.show()
                                }
                                // Skips the field copy, the list refresh and hiding the progress
                                // dialog.
                                return@thread
                            }
                            activity.disableReloadButtonTime = activity.apiResult!!.disable_reload_button_time
                            activity.information_text = activity.apiResult!!.information_text
                            activity.forced_termination_text = activity.apiResult!!.forced_termination_text
                            activity.kyc_again_text = activity.apiResult!!.kyc_again_text
                            activity.pending_text = activity.apiResult!!.pending_text
                            activity.fraud_text = activity.apiResult!!.fraud_text
                            activity.background_after_kyc_text = activity.apiResult!!.background_after_kyc_text
                            activity.runOnUiThread {
                                val buttonLiveBuy = activity.findViewById<TextView>(R.id.buttonLiveBuy)
                                // A non-empty result hides the buy button. For example, 3 lives
                                // hide it and 0 lives show it.
                                if (activity.apiResult!!.result.isNotEmpty()) {
                                    buttonLiveBuy.visibility = View.INVISIBLE
                                } else {
                                    buttonLiveBuy.visibility = View.VISIBLE
                                }
                                activity.LiveListAdapter!!.updateItems(
                                    activity.apiResult!!.result,
                                    activity.apiResult!!.next_index
                                )
                                activity.hideProgressDialog()
                            }
                        } catch (e: Exception) {
                            // This catches failures on the background thread only. Exceptions
                            // thrown later inside the runOnUiThread blocks are not caught here.
                            activity.handleError(e)
                        }
                    }
                }
            }

            /**
             * Without tokens no request is made; the progress dialog is hidden and an error shown.
             */
            override fun onError(e: Exception?) {
                println("トークンException: $e")
                // A null error is replaced with a new Exception, so handleError always gets an
                // instance.
                activity.handleError(e ?: Exception())
            }
        }
