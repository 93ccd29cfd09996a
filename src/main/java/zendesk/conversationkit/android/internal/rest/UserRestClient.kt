/*
 * Gives the user's REST calls through a Retrofit-generated UserService that UserRestClient
 * delegates to. Each client is built for one app, and the base URL includes /v2/apps/{appId}/.
 * Requests and replies use the shared moshi, so dates and MessageContent are read the same way as
 * in storage. Retrofit suspend functions throw HttpException on a non-2xx reply, which
 * isRecoverable then checks for 401. login, logout and uploadFile are wrappers: the first two
 * build the Bearer header from a bare JWT, and the upload builds the multipart parts.
 */
package zendesk.conversationkit.android.internal.rest

import java.io.File
import java.net.URI
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import zendesk.conversationkit.android.internal.moshi
import zendesk.conversationkit.android.internal.rest.model.ActivityDataRequestDto
import zendesk.conversationkit.android.internal.rest.model.AppUserResponseDto
import zendesk.conversationkit.android.internal.rest.model.ConversationResponseDto
import zendesk.conversationkit.android.internal.rest.model.CreateConversationRequestDto
import zendesk.conversationkit.android.internal.rest.model.SendMessageRequestDto
import zendesk.conversationkit.android.internal.rest.model.SendMessageResponseDto
import zendesk.conversationkit.android.internal.rest.model.UpdateAppUserLocaleDto
import zendesk.conversationkit.android.internal.rest.model.UpdatePushTokenDto
import zendesk.conversationkit.android.internal.rest.model.UploadFileRequestDto
import zendesk.conversationkit.android.internal.rest.model.UploadFileResponseDto
import zendesk.conversationkit.android.internal.rest.user.model.LoginRequestBody
import zendesk.conversationkit.android.internal.rest.user.model.LogoutRequestBody

/**
 * The calls of the user to the server at baseUrl, all under /v2/apps/{appId}/. auth is the
 * whole Authorization header; login and logout take the JWT alone.
 */
internal class UserRestClient(appId: String, baseUrl: String, okHttpClient: OkHttpClient = OkHttpClient()) :
    UserService by Retrofit.Builder()
        .baseUrl("${baseUrl.trimEnd('/')}/v2/apps/$appId/")
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(UserService::class.java) {

    /**
     * For example, jwt "abc" is sent as the header "Bearer abc".
     */
    suspend fun login(jwt: String, body: LoginRequestBody): AppUserResponseDto = postLogin("Bearer $jwt", body)

    /**
     * Same header rule as login; appUserId fills the {appUserId} path segment.
     */
    suspend fun logout(jwt: String, appUserId: String, body: LogoutRequestBody) = postLogout("Bearer $jwt", appUserId, body)

    /**
     * Sends the author and metadata as JSON parts and the bytes of the file at the upload's
     * file: uri, under its name and type.
     */
    suspend fun uploadFile(auth: String, id: String, dto: UploadFileRequestDto): UploadFileResponseDto {
        // Both JSON parts use this media type.
        val json = "application/json".toMediaType()
        // The uri must be a file: URI, because File(URI) throws IllegalArgumentException for any
        // other form. The body streams the file's bytes under the upload's mimeType, and
        // toMediaType throws on a malformed type.
        val file = File(URI(dto.upload.uri)).asRequestBody(dto.upload.mimeType.toMediaType())
        // Calls the UserService overload of the same name. Author and metadata are serialized with
        // adapters for their runtime classes, and the file goes in the "source" part with the
        // upload's name as the filename.
        return uploadFile(
            auth,
            id,
            moshi.adapter(dto.author.javaClass).toJson(dto.author).toRequestBody(json),
            moshi.adapter(dto.metadata.javaClass).toJson(dto.metadata).toRequestBody(json),
            MultipartBody.Part.createFormData("source", dto.upload.name, file)
        )
    }
}

/**
 * The server API for Retrofit. Login, logout and the upload are called through
 * UserRestClient's own forms.
 */
internal interface UserService {
    /**
     * Paths have no leading slash, so they resolve under the base URL's trailing "/", for example
     * .../v2/apps/{appId}/login.
     */
    @POST("login")
    suspend fun postLogin(@Header("Authorization") auth: String, @Body body: LoginRequestBody): AppUserResponseDto

    /**
     * Returns Unit; only a failure status, which throws, tells the caller anything.
     */
    @POST("appusers/{appUserId}/logout")
    suspend fun postLogout(
        @Header("Authorization") auth: String,
        @Path("appUserId") appUserId: String,
        @Body body: LogoutRequestBody
    )

    /**
     * Reads the app user, its conversations and a session token in the same reply shape that login
     * returns.
     */
    @GET("appusers/me")
    suspend fun getAppUser(@Header("Authorization") auth: String): AppUserResponseDto

    /**
     * A PUT on the same appusers/me path, carrying only the locale.
     */
    @PUT("appusers/me")
    suspend fun updateLocale(@Header("Authorization") auth: String, @Body dto: UpdateAppUserLocaleDto)

    /**
     * Updates the push token of one client, named by clientId in the path.
     */
    @PUT("appusers/me/clients/{clientId}")
    suspend fun updatePushToken(
        @Header("Authorization") auth: String,
        @Path("clientId") clientId: String,
        @Body dto: UpdatePushTokenDto
    )

    /**
     * The reply holds both the new conversation and its messages.
     */
    @POST("conversations")
    suspend fun createConversation(
        @Header("Authorization") auth: String,
        @Body dto: CreateConversationRequestDto
    ): ConversationResponseDto

    @GET("conversations/{id}")
    suspend fun getConversation(@Header("Authorization") auth: String, @Path("id") id: String): ConversationResponseDto

    /**
     * The reply is a list of messages, not a single one.
     */
    @POST("conversations/{id}/messages")
    suspend fun sendMessage(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body dto: SendMessageRequestDto
    ): SendMessageResponseDto

    @Multipart
    @POST("conversations/{id}/files")
    suspend fun uploadFile(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Part("author") author: RequestBody,
        @Part("metadata") metadata: RequestBody,
        @Part source: MultipartBody.Part
    ): UploadFileResponseDto

    /**
     * No reply body is read; a failure status throws.
     */
    @POST("conversations/{id}/activity")
    suspend fun sendActivity(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body dto: ActivityDataRequestDto
    )
}
