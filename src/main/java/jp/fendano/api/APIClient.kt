/*
 * Wraps each backend endpoint as a blocking call that returns the raw Retrofit response. Each
 * public method builds a fresh Retrofit instance through restClient(), creates the GitHubService
 * proxy, forwards its arguments and runs execute() on the calling thread. Every request passes
 * through BearerAuthenticationInterceptor, which stamps app headers and, when someone is signed in
 * to Firebase, the user's uid. Callers get back status and body unchecked, so they must test
 * isSuccessful() and a null body themselves, while connection failures and timeouts surface as
 * IOException.
 */
package jp.fendano.api

import com.google.firebase.auth.FirebaseAuth

import java.io.IOException
import java.util.concurrent.TimeUnit

import jp.fendano.response.AllSignInfoResult
import jp.fendano.response.CastInfo
import jp.fendano.response.CheckEmailExistObj
import jp.fendano.response.CreateLiveResult
import jp.fendano.response.ErrorResponse
import jp.fendano.response.GenreList
import jp.fendano.response.InformationWaitInfoResult
import jp.fendano.response.KYCWaitInfoResult
import jp.fendano.response.LiveDetailApiResponse
import jp.fendano.response.LiveMineApiResponse
import jp.fendano.response.LoginResult
import jp.fendano.response.ModeRes
import jp.fendano.response.OrganizationObj
import jp.fendano.response.RegisterResult
import jp.fendano.response.StudentInfo
import jp.fendano.response.TalkInfoResult
import jp.fendano.response.UserInfo
import jp.fendano.response.WaitInfoMap
import jp.fendano.services.GitHubService

import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object APIClient {
    /**
     * Read once, when the object is first initialised, from the JVM system property, with the
     * literal used only when the property is absent; nothing in this object reassigns it.
     */
    private var BASE_URL: String = System.getProperty("api.base.url") ?: "https://api-server.example"

    /**
     * Called anew by every endpoint method, so each call gets its own Retrofit and OkHttpClient
     * and no connection pool or cache is shared between calls. Gson maps JSON bodies onto the
     * response types named in GitHubService.
     */
    private fun restClient(): Retrofit {
        val client = builderHttpClient()

        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
    }

    /**
     * Each of the three timeouts applies to its own phase, so a slow request can take longer than
     * 10 seconds in total before it fails with an IOException.
     */
    private fun builderHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .addInterceptor(BearerAuthenticationInterceptor())
            .build()
    }

    @Throws(IOException::class)
    fun fetchUserLiveList(authorization: String): Response<LiveMineApiResponse> {
        // execute() is synchronous, so the caller's thread blocks until a response arrives or a
        // timeout fires.
        return restClient().create(GitHubService::class.java).fetchUserLiveList(authorization).execute()
    }

    @Throws(IOException::class)
    fun fetchCastLiveList(authorization: String, status: String): Response<LiveMineApiResponse> {
        return restClient().create(GitHubService::class.java).fetchCastLiveList(authorization, status).execute()
    }

    @Throws(IOException::class)
    fun fetchCastLive(authorization: String, castId: String, status: String): Response<LiveMineApiResponse> {
        return restClient().create(GitHubService::class.java).fetchCastLive(authorization, castId, status).execute()
    }

    @Throws(IOException::class)
    fun deleteLive(authorization: String, liveId: String): Response<Void> {
        // With a Void body type, only the status code and headers of the response carry
        // information.
        return restClient().create(GitHubService::class.java).deleteLive(authorization, liveId).execute()
    }

    @Throws(IOException::class)
    fun fetchCastInfoList(authorization: String): Response<CastInfo> {
        return restClient().create(GitHubService::class.java).fetchCastInfo(authorization).execute()
    }

    @Throws(IOException::class)
    fun fetchUserInfoList(authorization: String): Response<UserInfo> {
        return restClient().create(GitHubService::class.java).fetchUserInfo(authorization).execute()
    }

    fun checkMode(): Response<ModeRes> {
        return restClient().create(GitHubService::class.java).checkMode().execute()
    }

    @Throws(IOException::class)
    fun fetchLiveDetail(authorization: String, liveId: String, status: String): Response<LiveDetailApiResponse> {
        // The fourth argument is always the fixed value 1, so callers cannot choose it.
        return restClient().create(GitHubService::class.java).fetchLiveDetail(authorization, liveId, status, 1).execute()
    }

    /**
     * This overload sends only the live id. The one below also forwards an event id and the
     * check_suspend flag.
     */
    fun fetchWaitInfo(liveId: String): Response<WaitInfoMap> {
        return restClient().create(GitHubService::class.java).fetchWaitInfo(liveId).execute()
    }

    fun fetchWaitInfo(liveId: String, eventId: String, check_suspend: Boolean): Response<WaitInfoMap> {
        return restClient().create(GitHubService::class.java).fetchWaitInfo(liveId, eventId, check_suspend).execute()
    }

    fun fetchKYCWaitInfo(liveId: String): Response<KYCWaitInfoResult> {
        return restClient().create(GitHubService::class.java).fetchKYCWaitInfo(liveId).execute()
    }

    fun fetchInformationWaitInfo(liveId: String): Response<InformationWaitInfoResult> {
        return restClient().create(GitHubService::class.java).fetchInformationWaitInfo(liveId).execute()
    }

    fun fetchTalkInfo(liveId: String): Response<TalkInfoResult> {
        return restClient().create(GitHubService::class.java).fetchTalkInfo(liveId).execute()
    }

    @Throws(IOException::class)
    fun fetchOrganization(id: String): Response<OrganizationObj> {
        return restClient().create(GitHubService::class.java).fetchOrganization(id).execute()
    }

    @Throws(IOException::class)
    fun fetchGenreList(app_type: String?): Response<GenreList> {
        // app_type may be null, and it is handed to the service unchanged.
        return restClient().create(GitHubService::class.java).fetchGenreList(app_type).execute()
    }

    @Throws(IOException::class)
    fun updateCastInfo(authorization: String, params: Map<String, String>): Response<ErrorResponse> {
        // The map is passed through as given. Its keys and values must match what the
        // GitHubService declaration expects.
        return restClient().create(GitHubService::class.java).updateCastInfo(authorization, params).execute()
    }

    @Throws(IOException::class)
    fun checkEmailExist(email: String): Response<CheckEmailExistObj> {
        return restClient().create(GitHubService::class.java).checkEmailExist(email).execute()
    }

    @Throws(IOException::class)
    fun createLive(authorization: String, params: Map<String, Any>): Response<CreateLiveResult> {
        return restClient().create(GitHubService::class.java).createLive(authorization, params).execute()
    }

    @Throws(IOException::class)
    fun postLiveLog(params: Map<String, Any>): Response<Void> {
        // The request goes to the service's postVideoLog endpoint, despite this method's name.
        return restClient().create(GitHubService::class.java).postVideoLog(params).execute()
    }

    fun getNextCastWhenUnit(authorization: String, eventId: String, liveId: String): Response<AllSignInfoResult> {
        // Sends the request to fetchAllSignInfo. The argument order here (authorization, eventId,
        // liveId) must stay in step with that declaration.
        return restClient().create(GitHubService::class.java).fetchAllSignInfo(authorization, eventId, liveId).execute()
    }

    fun cancelKYC(liveId: String): Response<Void> {
        return restClient().create(GitHubService::class.java).cancelKYC(liveId).execute()
    }

    fun cancelConnection(liveId: String): Response<Void> {
        return restClient().create(GitHubService::class.java).cancelConnection(liveId).execute()
    }

    @Throws(IOException::class)
    fun studentIndex(userId: String, liveId: String): Response<Map<String, Int>> {
        // The body is decoded as a plain map from string keys to integers, not as a dedicated
        // response type.
        return restClient().create(GitHubService::class.java).fetchStudentIndex(userId, liveId).execute()
    }

    @Throws(IOException::class)
    fun studentInfo(uid: Int): Response<StudentInfo> {
        return restClient().create(GitHubService::class.java).fetchStudentInfo(uid).execute()
    }

    @Throws(IOException::class)
    fun postNetworkLog(params: Map<String, Any>): Response<Void> {
        return restClient().create(GitHubService::class.java).postNetworkLog(params).execute()
    }

    @Throws(IOException::class)
    fun postRegister(authorization: String, params: Map<String, Any>): Response<RegisterResult> {
        return restClient().create(GitHubService::class.java).postRegister(authorization, params).execute()
    }

    @Throws(IOException::class)
    fun postLogin(authorization: String, params: Map<String, Any>): Response<LoginResult> {
        return restClient().create(GitHubService::class.java).postLogin(authorization, params).execute()
    }

    @Throws(IOException::class)
    fun postCastRegister(authorization: String, params: Map<String, Any>): Response<RegisterResult> {
        return restClient().create(GitHubService::class.java).postCastRegister(authorization, params).execute()
    }

    @Throws(IOException::class)
    fun postSDKLog(channelName: String, errorType: String?, file: MultipartBody.Part, name: RequestBody): Response<Void> {
        val service = restClient().create(GitHubService::class.java)
        return if (errorType != null) {
            service.uploadFileWithError(channelName, errorType, file, name).execute()
        } else {
            service.uploadFile(channelName, file, name).execute()
        }
    }

    @Throws(IOException::class)
    fun postImage(authorization: String, file: MultipartBody.Part, name: RequestBody): Response<Void> {
        return restClient().create(GitHubService::class.java).uploadImage(authorization, file, name).execute()
    }

    /**
     * Interceptor class for setting of the headers for every request
     */
    class BearerAuthenticationInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain?): okhttp3.Response? {
            if (chain != null) {
                // addHeader appends rather than replaces, so a header with the same name already
                // on the request would be sent twice.
                val builder = chain.request().newBuilder()
                    .addHeader("X-App-Version-Android", 43.toString())
                    .addHeader("Bundle-Id", "jp.fendano.girls")

                // The current Firebase user is looked up on every request, so signing in or out
                // takes effect from the next call without rebuilding any client.
                val user = FirebaseAuth.getInstance().currentUser
                if (user != null) {
                    // The Uid header is left off entirely when no user is signed in.
                    builder.addHeader("Uid", user.uid)
                }

                // Proceeds with the rebuilt request. The original request is immutable, so only
                // the copy carries the new headers.
                return chain.proceed(builder.build())
            }
            return null
        }
    }
}
