/*
 * Uploads the content behind a URI. The display name comes from a content resolver query, falling
 * back to file.bin, and the MIME type comes from the resolver, falling back to
 * application/octet-stream. The bytes are read on the IO dispatcher and become the multipart
 * "file" part, sent with optional text and a fixed device field through apiService.sendMessage.
 * Any exception or rejected response shows a failure toast.
 */
package com.example.twt

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// Sends the content behind a URI as a chat attachment, with optional message text.
internal class ChatViewModelUploadFileClosure(
    private val context: Context,
    private val uri: Uri,
    private val messageText: String,
    private val token: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val contentResolver = context.contentResolver
            var fileName = "file.bin"

            val cursor = contentResolver.query(uri, null, null, null, null)
            // use closes the cursor after reading, and a null cursor or empty result keeps the
            // default name.
            cursor?.use {
                if (it.moveToFirst()) {
                    val nameIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    // getColumnIndex returns -1 when the provider offers no display name column.
                    if (nameIndex != -1) {
                        fileName = it.getString(nameIndex)
                    }
                }
            }

            val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"
            // A null stream ends the upload silently, with no toast.
            val inputStream = contentResolver.openInputStream(uri) ?: return

            // The whole file is read into memory, so very large files cost that much heap.
            val fileBytes = withContext(Dispatchers.IO) { inputStream.use { it.readBytes() } }
            val requestFile = fileBytes.toRequestBody(mimeType.toMediaTypeOrNull())

            val body = MultipartBody.Part.createFormData("file", fileName, requestFile)

            // Blank text, such as an empty string or only spaces, becomes a null part, so only the
            // file is sent.
            val messageBody = if (messageText.isNotBlank()) {
                messageText.toRequestBody("text/plain".toMediaTypeOrNull())
            } else null

            val deviceFp = "android-native".toRequestBody("text/plain".toMediaTypeOrNull())

            android.widget.Toast.makeText(context, "Uploading...", android.widget.Toast.LENGTH_SHORT).show()

            // A non-successful response throws via error() and lands in the catch below.
            if (!apiService.sendMessage(messageBody, deviceFp, body, null, token).isSuccessful) error("Rejected")

        } catch (e: Exception) {
            android.widget.Toast.makeText(context, "Upload Failed", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
