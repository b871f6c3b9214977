/*
 * Holds a chat client's session state in observable flows and keeps it in step with the server.
 * login posts the password, stores the returned token, fills the flows from the login reply and
 * then starts a loop that polls for new messages every two seconds. sendMessage adds a local
 * placeholder message at once, and the poll later replaces placeholders with the server's list.
 * Each other action first reads sessionToken and launches its work on viewModelScope, so login has
 * to succeed before any of them does anything.
 */
package com.example.twt

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class ChatViewModel : ViewModel() {
    val messages = MutableStateFlow<List<Message>>(emptyList())
    val isLoggedIn = MutableStateFlow(false)
    val isLoggingIn = MutableStateFlow(false)
    val loginError = MutableStateFlow("")
    val myBaseUser = MutableStateFlow("")
    val myUsername = MutableStateFlow("")
    val isAdmin = MutableStateFlow(false)
    val namesMap = MutableStateFlow<Map<String, String>>(emptyMap())
    val onlineUsers = MutableStateFlow<List<String>>(emptyList())

    val currentMediaView = MutableStateFlow<MediaViewState?>(null)

    /**
     * Set only by a successful login; while it is null, every action returns early without a
     * request, except askAi, which returns an error string.
     */
    private var sessionToken: String? = null

    fun login(password: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            isLoggingIn.value = true
            loginError.value = ""
            try {
                val body = password.toRequestBody("text/plain".toMediaTypeOrNull())
                val res = apiService.login(body)
                // Both an HTTP success and a non-null token are required, so a successful reply
                // without a token still takes the else branch and shows the invalid-token error.
                if (res.isSuccessful && res.body()?.token != null) {
                    sessionToken = res.body()!!.token
                    myBaseUser.value = res.body()!!.baseUser ?: ""
                    myUsername.value = res.body()!!.username ?: ""
                    isAdmin.value = res.body()!!.isAdmin
                    namesMap.value = res.body()!!.names ?: emptyMap()
                    onlineUsers.value = res.body()!!.online ?: emptyList()
                    messages.value = res.body()?.messages ?: emptyList()

                    // The flag must be set before startPolling, because the loop checks it on
                    // entry and would exit at once if it were still false.
                    isLoggedIn.value = true
                    startPolling()
                    onResult(true)
                } else {
                    loginError.value = "Invalid Token. Please try again."
                    onResult(false)
                }
            } catch (e: Exception) {
                loginError.value = "Network error: ${e.message}"
                onResult(false)
            } finally {
                isLoggingIn.value = false
            }
        }
    }

    private fun startPolling() {
        viewModelScope.launch {
            // Starting at 0 makes the first difference larger than 15,000, so the first request is
            // always a media poll.
            var lastMediaPollTime = 0L
            // The loop also exits if the token becomes null.
            while (isActive && isLoggedIn.value) { // Stops polling once logged out
                val token = sessionToken ?: break
                val currentTime = System.currentTimeMillis()
                // Set the flag on the first poll and then once every 15 seconds
                val isMediaPoll = if (currentTime - lastMediaPollTime > 15_000) {
                    lastMediaPollTime = currentTime
                    true
                } else false

                // Sends the id of the newest server message in the list, or 0 when there is none.
                val lastId = messages.value.lastOrNull { it.id < 1000000000000L }?.id ?: 0L

                try {
                    // The media flag goes to the server as 1 or 0, together with the newest
                    // confirmed id, so the server can reply with only the messages after it.
                    val res = apiService.poll("", lastId, if (isMediaPoll) 1 else 0, token)
                    if (res.isSuccessful) {
                        res.body()?.let { serverData ->
                            serverData.online?.let { onlineUsers.value = it }

                            serverData.messages?.let { serverMessages ->
                                // Filter out our OPTIMISTIC fake messages (their ids are millis * 1000)
                                val confirmedMessages = messages.value.filter { it.id < 1000000000000L }.toMutableList()
                                // Only confirmed ids are collected, so a server message is never
                                // added twice.
                                val existingServerIds = confirmedMessages.map { it.id }.toSet()

                                // Find genuinely NEW messages from the server
                                val newMessages = serverMessages.filter { it.id !in existingServerIds }

                                // The list is also replaced when only placeholders were dropped.
                                // For example, with 5 confirmed messages, 1 placeholder and
                                // nothing new from the server, the sizes 5 and 6 differ, so the
                                // list becomes the 5 confirmed messages. Sorting by id keeps
                                // server messages in id order.
                                if (newMessages.isNotEmpty() || confirmedMessages.size != messages.value.size) {
                                    confirmedMessages.addAll(newMessages)
                                    confirmedMessages.sortBy { it.id }
                                    messages.value = confirmedMessages
                                }
                            }
                        }
                    }
                } catch (e: Exception) {}
                // The two-second wait runs after every pass, whether the request succeeded or
                // threw.
                delay(2000)
            }
        }
    }

    fun sendMessage(text: String) {
        val token = sessionToken ?: return
        // Multiplying the current time in milliseconds by 1000 gives an id far above
        // 1,000,000,000,000, so the poll treats this message as a placeholder and does not send
        // its id as lastId.
        val newId = System.currentTimeMillis() * 1000

        // Show the message immediately, before the server confirms it
        val newMsg = Message(
            id = newId,
            sender_name = myUsername.value,
            sender_base_user = myBaseUser.value,
            month_label = SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault()).format(Date()),
            time_label = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date()),
            content_text = text
        )
        // A new list is assigned instead of changing the old one, so the StateFlow sees a
        // different value and emits it.
        messages.value = messages.value + newMsg

        // Fire Background Job
        viewModelScope.launch(block = ChatViewModelSendMessageClosure(text, token))
    }

    fun deleteMessage(messageId: Long, context: Context) {
        val token = sessionToken ?: return
        viewModelScope.launch(block = ChatViewModelDeleteMessageClosure(messageId, token, this, context))
    }

    fun downloadMedia(path: String, type: String, fileName: String, context: Context, isSave: Boolean) {
        val token = sessionToken ?: return
        viewModelScope.launch(block = ChatViewModelDownloadMediaClosure(context, isSave, path, token, type, this, fileName))
    }

    fun clearDatabase(target: String, context: Context) {
        val token = sessionToken ?: return
        viewModelScope.launch(block = ChatViewModelClearDatabaseClosure(target, token, context))
    }

    fun updateName(newName: String, context: Context) {
        val token = sessionToken ?: return
        viewModelScope.launch(block = ChatViewModelUpdateNameClosure(newName, token, this, context))
    }

    fun purgeJournal(date: Long?, context: Context) {
        val token = sessionToken ?: return
        // A null date does nothing; otherwise the epoch milliseconds are formatted as yyyy-MM-dd
        // in the device's default time zone.
        if (date != null) {
            val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(date))
            viewModelScope.launch(block = ChatViewModelPurgeJournalClosure(dateStr, token, context))
        }
    }

    /**
     * Always returns a string, never throws: the reply text, a fallback when the body or its text
     * is null, or an error message.
     */
    suspend fun askAi(text: String, history: List<Map<String, String>>): String {
        val token = sessionToken ?: return "Error: Not authenticated"
        return try {
            val res = apiService.askAi(AiAskRequest(text, history), token)
            res.body()?.text ?: "Begum didn't respond."
        } catch (e: Exception) { "Network error." }
    }

    fun uploadFile(context: Context, uri: Uri, messageText: String) {
        val token = sessionToken ?: return
        viewModelScope.launch(block = ChatViewModelUploadFileClosure(context, uri, messageText, token))
    }

    fun uploadBitmap(context: Context, bitmap: Bitmap) {
        val token = sessionToken ?: return
        viewModelScope.launch(block = ChatViewModelUploadBitmapClosure(bitmap, context, token))
    }
}
