/*
 * Turns a token result into a user-info load. The ID token string is stored on the activity, then
 * a worker thread calls APIClient.fetchUserInfoList. A non-null force_update shows an alert whose
 * OK button opens the returned URL. Otherwise the drawer header's name and email views are filled
 * in. UI work is posted with runOnUiThread, and failures, including token errors, reach
 * activity.handleError.
 */
package jp.fendano

import android.content.Intent
import android.net.Uri
import android.support.design.widget.NavigationView
import android.widget.TextView
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.Tokens
import jp.fendano.api.APIClient
import kotlin.concurrent.thread
import org.jetbrains.anko.alert

class LoadUserInfoDataCallback(val activity: UserLiveListActivity) : Callback<Tokens> {

    override fun onResult(result: Tokens?) {
        if (result != null) {
            val idToken = result.idToken
            val tokenString = idToken.tokenString
            // The token is stored before the request, so it stays set even if the fetch fails.
            activity.token = tokenString
            thread {
                try {
                    val call = APIClient.fetchUserInfoList(tokenString!!)

                    val apiResult = call.body()!!
                    // On this path message, title and url are unwrapped with !!, so all three must
                    // be non-null.
                    if (apiResult.force_update != null ) {
                        activity.runOnUiThread{
                            activity.alert(apiResult.message!!) {
                                title = apiResult.title!!
                                positiveButton("OK") {
                                    val url = apiResult.url!!
                                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    // Needed when the intent is started with
                                    // FLAG_ACTIVITY_NEW_TASK so the URL opens in a new task.
                                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    activity.startActivity(i)
                                }
                            }.show()
                        }
                    } else {
                        activity.runOnUiThread{
                            val result = apiResult.result
                            val navigationView: NavigationView = activity.findViewById(jp.fendano.girls.R.id.nav_view)
                            // Uses the header at index 0, so the navigation view needs at least
                            // one header.
                            val headerView = navigationView.getHeaderView(0)
                            val userNameView = headerView.findViewById<TextView>(R.id.userNameTextView)
                            // Joins the two names with no separator: last_name "A" and first_name
                            // "B" show as "AB".
                            userNameView.text = result.last_name + result.first_name
                            val emailView = headerView.findViewById<TextView>(R.id.emailTextView)
                            emailView.text = result.email
                        }
                    }
                } catch (e: Exception) {
                    activity.handleError(e)
                }
            }

        }
    }

    override fun onError(e: Exception?) {
        println("トークンException: $e")
        // A null exception is replaced by an empty Exception, so handleError always gets a
        // non-null argument.
        activity.handleError(e ?: Exception())
    }
}
