/*
 * Shaped as a coroutine launch block. The id goes to deleteMsg as a text/plain body along with the
 * token. Only a 2xx reply removes the message locally and shows the success toast.
 */
package com.example.twt

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

// Deletes a message on the server, then from the local list.
internal class ChatViewModelDeleteMessageClosure(
    private val messageId: Long,
    private val token: String,
    private val viewModel: ChatViewModel,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val res = apiService.deleteMsg(messageId.toString().toRequestBody("text/plain".toMediaTypeOrNull()), token)
            if (res.isSuccessful) {
                // The filtered copy replaces the list value, so every entry with that id is
                // dropped.
                viewModel.messages.value = viewModel.messages.value.filter { it.id != messageId }
                Toast.makeText(context, "Message deleted", Toast.LENGTH_SHORT).show()
                return
            }
        } catch (e: Exception) {}
        // Reached on a non-2xx reply or on any exception.
        Toast.makeText(context, "Delete failed", Toast.LENGTH_SHORT).show()
    }
}
