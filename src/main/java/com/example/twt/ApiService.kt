/*
 * Declares the Retrofit interface for a single server path, "twt", where the mode query parameter
 * selects the operation, from polling and sending chat messages to login, media download,
 * deletion, journal purging and AI questions. All calls except login and macroMedia send the
 * session token in the X-Session-Token header. Each method is a suspend function returning a
 * Retrofit Response, so callers must check the status and body themselves. Depending on the mode,
 * requests go out as multipart parts, URL-encoded form fields or a serialized body.
 */
package com.example.twt

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {

    // --- CHAT & POLL ---
    @GET("twt?mode=poll")
    suspend fun poll(
        @Query("cursor") cursor: String,
        @Query("min_id") minId: Long,
        @Query("ping") ping: Int,
        @Header("X-Session-Token") token: String
    ): Response<PollResponse>

    @Multipart
    @POST("twt")
    suspend fun sendMessage(
        @Part("message") message: RequestBody?,
        @Part("device_fingerprint") deviceFp: RequestBody?,
        @Part file: MultipartBody.Part?,
        @Part("media_meta") metaJson: RequestBody?,
        @Header("X-Session-Token") token: String
    ): Response<Map<String, Any>>

    // --- AUTH ---
    @Multipart
    @POST("twt?mode=initial")
    suspend fun login(
        @Part("password") password: RequestBody
    ): Response<InitialResponse>

    // --- MEDIA ---
    @Multipart
    @POST("twt?mode=media")
    suspend fun getMedia(
        @Part("path") pathBody: RequestBody,
        @Header("X-Session-Token") token: String
    ): Response<ResponseBody>

    // --- MANAGEMENT & DELETE ---
    @Multipart
    @POST("twt?mode=delete_msg")
    suspend fun deleteMsg(
        @Part("message_id") messageId: RequestBody,
        @Header("X-Session-Token") token: String
    ): Response<Map<String, Any>>

    /**
     * These are form-encoded, so the String values are URL-encoded into the request body rather
     * than sent as multipart parts.
     */
    @FormUrlEncoded
    @POST("twt?mode=clear")
    suspend fun clearDb(
        @Field("target") target: String,
        @Header("X-Session-Token") token: String
    ): Response<Map<String, Any>>

    @FormUrlEncoded
    @POST("twt?mode=update_name")
    suspend fun updateName(
        @Field("new_name") newName: String,
        @Header("X-Session-Token") token: String
    ): Response<Map<String, Any>>

    // --- JOURNAL & LOGS ---
    @FormUrlEncoded
    @POST("twt?mode=purge_journal_log")
    suspend fun purgeJournal(
        @Field("date") date: String,
        @Header("X-Session-Token") token: String
    ): Response<Map<String, Any>>

    // --- AI ---
    @POST("twt?mode=ai_ask")
    suspend fun askAi(
        @Body body: AiAskRequest,
        @Header("X-Session-Token") token: String
    ): Response<AiAskResponse>

    // --- ADMIN & UTILITY ---
    @Multipart
    @POST("twt?mode=macro_media")
    suspend fun macroMedia(
        @Query("secret") secret: String,
        @Part files: List<MultipartBody.Part>
    ): Response<Any>
}
