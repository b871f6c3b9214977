/*
 * Shaped as a coroutine launch block. The text and the fixed tag "android-native" go as text/plain
 * parts, and the next two arguments are null. The reply and any exception are discarded, and no
 * toast is shown.
 */
package com.example.twt

import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

// Sends a text message; the local copy stays until a poll brings the server's.
internal class ChatViewModelSendMessageClosure(
    private val text: String,
    private val token: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val plain = "text/plain".toMediaTypeOrNull()
            apiService.sendMessage(text.toRequestBody(plain), "android-native".toRequestBody(plain), null, null, token)
        } catch (e: Exception) {}
    }
}
