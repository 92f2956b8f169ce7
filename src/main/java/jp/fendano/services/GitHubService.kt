/*
 * Declares the HTTP endpoints of a Retrofit client. Each method maps to one request and returns a
 * Call, which sends nothing until the caller executes or enqueues it. Paths carry no leading
 * slash, so they resolve against the base URL given where the interface is built. Some endpoints
 * take a token in an X-Authorization header passed on every call, while the wait-info, KYC,
 * connection and log endpoints send none. Form posts build their body from FieldMap entries, and
 * uploads send multipart parts.
 */
package jp.fendano.services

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
import jp.fendano.response.Repos
import jp.fendano.response.StudentInfo
import jp.fendano.response.TalkInfoResult
import jp.fendano.response.UserInfo
import jp.fendano.response.WaitInfoMap

import kotlin.jvm.JvmSuppressWildcards

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface GitHubService {

    /**
     * Unlike every other path here, this one has no v1 prefix. The user value is substituted into
     * the path and sort is sent as a query parameter.
     */
    @GET("users/{user}/repos") fun fetchReposList(
        @Path("user") user: String,
        @Query("sort") sort: String
    ): Call<List<Repos>>

    // 生徒IDにより生徒情報を返却
    @GET("v1/student/{uid}") fun fetchStudentInfo(
        @Path("uid") uid: Int
    ): Call<StudentInfo>

    /**
     * The result is a raw map from string keys to integers rather than a typed response. userId
     * goes in the path and liveId is sent as the live_id query.
     */
    @GET("v1/student/id/{userId}") fun fetchStudentIndex(
        @Path("userId") userId: String,
        @Query("live_id") liveId: String
    ): Call<Map<String, Int>>

    // 組織情報を取得
    @GET("v1/organization/check") fun fetchOrganization(
        @Query("id") id: String
    ): Call<OrganizationObj>

    // メアドが既存するかチェック
    @GET("v1/user/checkemailexist") fun checkEmailExist(
        @Query("email") email: String
    ): Call<CheckEmailExistObj>

    // ログイン
    @POST("v1/user/login") @FormUrlEncoded fun postLogin(
        @Header("X-Authorization") authorization: String,
        @FieldMap params: @JvmSuppressWildcards Map<String, Any>
    ): Call<LoginResult>

    // サインインの状態
    @GET("v1/talk/unit") fun fetchAllSignInfo(
        @Header("X-Authorization") authorization: String,
        @Query("event_id") eventId: String,
        @Query("live_id") liveId: String
    ): Call<AllSignInfoResult>

    /**
     * The KYC and information wait lookups take only live_id and send no authorization header.
     */
    @GET("v1/talk/kycwaitinfo") fun fetchKYCWaitInfo(
        @Query("live_id") id: String
    ): Call<KYCWaitInfoResult>

    @GET("v1/talk/informationwaitinfo") fun fetchInformationWaitInfo(
        @Query("live_id") id: String
    ): Call<InformationWaitInfoResult>

    /**
     * Call<Void> discards any response body, so success can only be judged from the HTTP status.
     */
    @DELETE("v1/talk/kyc/{liveId}") fun cancelKYC(
        @Path("liveId") liveId: String
    ): Call<Void>

    @DELETE("v1/talk/connection/{liveId}") fun cancelConnection(
        @Path("liveId") liveId: String
    ): Call<Void>

    // 動画情報を取得
    @GET("v1/talk/video/{liveId}") fun fetchLiveDetail(
        @Header("X-Authorization") authorization: String,
        @Path("liveId") liveId: String,
        @Query("status") status: String,
        @Query("is_user_H264_support") is_user_H264_support: Int
    ): Call<LiveDetailApiResponse>

    /**
     * Two overloads hit the same waitinfo path. This one sends only live_id, and the other adds
     * event_id and check_suspend.
     */
    @GET("v1/talk/waitinfo") fun fetchWaitInfo(
        @Query("live_id") id: String
    ): Call<WaitInfoMap>

    /**
     * checkSuspend is sent in its string form, true or false.
     */
    @GET("v1/talk/waitinfo") fun fetchWaitInfo(
        @Query("live_id") id: String,
        @Query("event_id") eventId: String,
        @Query("check_suspend") checkSuspend: Boolean
    ): Call<WaitInfoMap>

    /*
     * 配信関係
     */
    @GET("v1/talk/mine") fun fetchUserLiveList(
        @Header("X-Authorization") authorization: String
    ): Call<LiveMineApiResponse>

    /**
     * Deletes a live by the ID in the path. It needs the header token and expects no body back.
     */
    @DELETE("v1/talk/{liveId}") fun deleteLive(
        @Header("X-Authorization") authorization: String,
        @Path("liveId") liveId: String
    ): Call<Void>

    @GET("v1/talk/info/{liveId}") fun fetchTalkInfo(
        @Path("liveId") id: String
    ): Call<TalkInfoResult>

    /**
     * Returns the same LiveMineApiResponse type as fetchUserLiveList, but selected by the cast ID
     * in the path and a status query.
     */
    @GET("v1/talk/cast/{castId}") fun fetchCastLive(
        @Header("X-Authorization") authorization: String,
        @Path("castId") castId: String,
        @Query("status") status: String
    ): Call<LiveMineApiResponse>

    /**
     * The other FieldMap posts use Map<String, Any> and need JvmSuppressWildcards so the Java
     * signature carries no wildcard. String is final, so Kotlin emits no wildcard here and the
     * annotation is not needed.
     */
    @POST("v1/cast/update") @FormUrlEncoded fun updateCastInfo(
        @Header("X-Authorization") authorization: String,
        @FieldMap params: Map<String, String>
    ): Call<ErrorResponse>

    /**
     * The MultipartBody.Part carries its own part name, while the plain RequestBody is sent as a
     * second part named file. The channel name travels as a header.
     */
    @Multipart
    @POST("v1/livelog/agoraios") fun uploadFile(
        @Header("Channel-Name") channelName: String,
        @Part file: MultipartBody.Part,
        @Part(value = "file") name: RequestBody
    ): Call<Void>

    /**
     * Same endpoint and parts as uploadFile, with an added Error-Type header.
     */
    @Multipart
    @POST("v1/livelog/agoraios") fun uploadFileWithError(
        @Header("Channel-Name") channelName: String,
        @Header("Error-Type") errorType: String,
        @Part file: MultipartBody.Part,
        @Part(value = "file") name: RequestBody
    ): Call<Void>

    /**
     * Log posts send caller-built key-value fields as a form body and expect no response body.
     */
    @FormUrlEncoded
    @POST("v1/livelog/android") fun postVideoLog(
        @FieldMap params: @JvmSuppressWildcards Map<String, Any>
    ): Call<Void>

    @FormUrlEncoded
    @POST("v1/livelog/network") fun postNetworkLog(
        @FieldMap params: @JvmSuppressWildcards Map<String, Any>
    ): Call<Void>

    // ギャラリー系
    @GET("v1/talk/castown") fun fetchCastLiveList(
        @Header("X-Authorization") authorization: String,
        @Query("status") status: String
    ): Call<LiveMineApiResponse>

    // ユーザー画像
    @Multipart
    @POST("v1/user/upload") fun uploadImage(
        @Header("X-Authorization") authorization: String,
        @Part file: MultipartBody.Part,
        @Part(value = "file") name: RequestBody
    ): Call<Void>

    // ユーザー情報
    @GET("v1/user/info") fun fetchUserInfo(
        @Header("X-Authorization") authorization: String
    ): Call<UserInfo>

    /**
     * Both registration endpoints return RegisterResult, and their form fields come entirely from
     * the caller's map.
     */
    @POST("v1/user/register") @FormUrlEncoded fun postRegister(
        @Header("X-Authorization") authorization: String,
        @FieldMap params: @JvmSuppressWildcards Map<String, Any>
    ): Call<RegisterResult>

    // キャスト情報
    @GET("v1/cast/info") fun fetchCastInfo(
        @Header("X-Authorization") authorization: String
    ): Call<CastInfo>

    // ライブ作成
    @POST("v1/talk/cast") @FormUrlEncoded fun createLive(
        @Header("X-Authorization") authorization: String,
        @FieldMap params: @JvmSuppressWildcards Map<String, Any>
    ): Call<CreateLiveResult>

    @POST("v1/cast/register") @FormUrlEncoded fun postCastRegister(
        @Header("X-Authorization") authorization: String,
        @FieldMap params: @JvmSuppressWildcards Map<String, Any>
    ): Call<RegisterResult>

    /**
     * Takes no parameters or headers.
     */
    @GET("v1/system/check") fun checkMode(): Call<ModeRes>

    /**
     * appType is nullable, and Retrofit leaves a null query parameter out of the URL.
     */
    @GET("v1/genre") fun fetchGenreList(@Query("app_type") appType: String?): Call<GenreList>
}
