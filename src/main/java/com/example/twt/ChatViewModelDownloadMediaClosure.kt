/*
 * Shaped as a coroutine launch block. One getMedia call fetches the bytes for path. isSave then
 * picks both the folder and the outcome: either a toast naming the saved path, or a MediaViewState
 * that the screen's collector displays. Non-2xx replies, a missing body and exceptions all end in
 * the same failure toast.
 */
package com.example.twt

import android.content.Context
import android.os.Environment
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

// Fetches a message's media: saved under the app's downloads folder, or shown from the cache.
internal class ChatViewModelDownloadMediaClosure(
    private val context: Context,
    private val isSave: Boolean,
    private val path: String,
    private val token: String,
    private val type: String,
    private val viewModel: ChatViewModel,
    private val fileName: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val res = apiService.getMedia(path.toRequestBody("text/plain".toMediaTypeOrNull()), token)
            // Retrofit gives a null body for a non-2xx reply, so bytes is null there as well.
            val bytes = res.body()?.bytes()
            if (res.isSuccessful && bytes != null) {
                val folder = if (isSave) context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) else context.cacheDir
                val file = File(folder, fileName)
                // An existing file with the same name is overwritten.
                file.writeBytes(bytes)
                if (isSave) Toast.makeText(context, "Saved to ${file.path}", Toast.LENGTH_SHORT).show()
                else viewModel.currentMediaView.value = MediaViewState(file, type)
                return
            }
        } catch (e: Exception) {}
        Toast.makeText(context, "Download failed", Toast.LENGTH_SHORT).show()
    }
}
