/*
 * Requests live detail once the ID tokens arrive and opens the video screen for that live. When
 * tokens arrive, the ID token string is used to fetch the detail on a new thread. An error body
 * becomes an alert on the UI thread. A normal body is copied field by field into Intent extras for
 * one of two video activities. Failures from the token request or anywhere inside the thread go to
 * activity.handleError.
 */
package jp.fendano

import android.content.Intent
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.Tokens
import com.google.gson.Gson
import jp.fendano.api.APIClient
import jp.fendano.response.ErrorResponse
import kotlin.concurrent.thread
import org.jetbrains.anko.alert

/**
 * liveId selects which detail is fetched; isLowVideoQuality is never sent to the API and is only
 * forwarded as an extra.
 */
class EnterLiveRoomCallback(private val activity: UserLiveListActivity, private val liveId: String, private val isLowVideoQuality: Boolean) : Callback<Tokens> {

    /**
     * Without tokens the live detail is not fetched; the progress dialog is hidden and an error shown.
     */
    override fun onError(e: Exception?) {
        println("トークンException: $e")
        // A null exception is replaced by a plain Exception so handleError always receives a
        // non-null value.
        activity.handleError(e ?: Exception())
    }

    override fun onResult(tokens: Tokens?) {
        // With null tokens nothing happens at all: no fetch, no alert and no call to handleError.
        tokens?.also {
            val idToken = it.idToken
            val authToken = idToken.tokenString
            // fetchLiveDetail returns the response directly, so it blocks; running it on its own
            // thread keeps it off the caller's thread.
            thread {
                try {
                    // A null token string throws here and ends in handleError through the catch
                    // below.
                    val apiResponse = APIClient.fetchLiveDetail(authToken!!, liveId, "user")
                    // 400, 500系のエラー処理
                    if (apiResponse.errorBody() != null) {
                        activity.hideProgressDialog()
                        val gson = Gson()
                        // If the body cannot be parsed into an ErrorResponse, or its error field
                        // is null, this throws and handleError runs instead of the alert.
                        val errorMsg = gson.fromJson(apiResponse.errorBody()?.string(), ErrorResponse::class.java)!!
                        activity.runOnUiThread {
                            activity.alert(errorMsg.error!!) {
                                title = "お知らせ"
                                // OK opens the error's url only when one is present; otherwise it
                                // just closes the alert.
                                positiveButton("OK") { if (errorMsg.url != null) activity.openWebInChrome(errorMsg.url) }
                            }.show()
                        }
                        // Leaves the thread so no Intent is built and no screen is started for a
                        // failed response.
                        return@thread
                    }
                    val liveDetail = apiResponse.body()!!.result
                    println(liveDetail)
                    // AllCastの場合は別画面へ。
                    val cls = if (liveDetail.all_cast) VideoUserAllCastViewActivity::class.java else VideoChatViewActivity::class.java
                    val intent = Intent(activity, cls)
                    intent.putExtra("liveId", liveDetail.id)
                    intent.putExtra("eventId", liveDetail.event_id)
                    intent.putExtra("castId", liveDetail.cast_id)
                    intent.putExtra("userId", liveDetail.user_id)
                    intent.putExtra("channelName", liveDetail.channel)
                    intent.putExtra("channelKYC", liveDetail.channel_kyc)
                    intent.putExtra("isUser", liveDetail.is_user)
                    intent.putExtra("endTime", liveDetail.end_time)
                    intent.putExtra("guideImage", liveDetail.guide_image)
                    intent.putExtra("campaignName", liveDetail.campaign_name)
                    intent.putExtra("kycWaitCount", liveDetail.kyc_wait_count)
                    intent.putExtra("informationWaitCount", liveDetail.information_wait_count)
                    intent.putExtra("informationCenter", liveDetail.information_center)
                    intent.putExtra("diffEndTime", liveDetail.diff_end_time)
                    intent.putExtra("diffStartTime", liveDetail.diff_start_time)
                    intent.putExtra("channelProfile", liveDetail.channel_profile)
                    intent.putExtra("acceptNetworkQuality", liveDetail.accept_network_quality)
                    intent.putExtra("showNetworkUnstable", liveDetail.show_network_unstable)
                    intent.putExtra("isLowVideoQuality", isLowVideoQuality)
                    intent.putExtra("castName", liveDetail.cast_name)
                    // NULL時は、デフォルトの顔画像
                    intent.putExtra("castImage", if (liveDetail.cast_image != null) liveDetail.cast_image else "https://image.app.example/images/default_user.jpg")
                    // userImage uses the same fallback image as castImage when it is null.
                    intent.putExtra("userImage", if (liveDetail.user_image != null) liveDetail.user_image else "https://image.app.example/images/default_user.jpg")
                    // Called only after every detail field has been copied and right before the
                    // video screen starts.
                    activity.destroyAgora()
                    // 動画画面へ移動
                    activity.startActivityForResult(intent, activity.videoRequestCode)
                } catch (e: Exception) { activity.handleError(e) }
            }
        }
    }
}
