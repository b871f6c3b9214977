/*
 * Encodes the bitmap as a JPEG at quality 80 in memory and wraps the bytes as the multipart part
 * named "file". It then passes that part to apiService.sendMessage with no text and a fixed device
 * field. Any exception shows a failure toast, including a non-successful response that error()
 * turns into one.
 */
package com.example.twt

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// Sends a bitmap as a JPEG chat attachment.
internal class ChatViewModelUploadBitmapClosure(
    private val bitmap: Bitmap,
    private val context: Context,
    private val token: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val stream = java.io.ByteArrayOutputStream()
            // Compress the bitmap to JPEG
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            val fileBytes = stream.toByteArray()

            val mediaType = "image/jpeg".toMediaTypeOrNull()
            val requestFile = fileBytes.toRequestBody(mediaType)
            // The name is camera_ followed by the current epoch milliseconds, so separate uploads
            // get separate names.
            val fileName = "camera_${System.currentTimeMillis()}.jpg"
            val body = MultipartBody.Part.createFormData("file", fileName, requestFile)

            val deviceFp = "android-native".toRequestBody("text/plain".toMediaTypeOrNull())

            android.widget.Toast.makeText(context, "Uploading Photo...", android.widget.Toast.LENGTH_SHORT).show()
            // error() throws IllegalStateException, so a rejected response reaches the same catch
            // as encoding or network failures.
            if (!apiService.sendMessage(null, deviceFp, body, null, token).isSuccessful) error("Rejected")

        } catch (e: Exception) {
            android.widget.Toast.makeText(context, "Upload Failed", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
