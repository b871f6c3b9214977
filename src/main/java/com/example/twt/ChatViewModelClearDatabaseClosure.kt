/*
 * Shaped as a coroutine launch block, with the scope argument unused. A non-2xx reply and any
 * thrown exception both end as "Clear failed". Toast needs a thread with a Looper, so this must
 * run on one.
 */
package com.example.twt

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

// Admin: asks the server to clear a target, such as "messages".
internal class ChatViewModelClearDatabaseClosure(
    private val target: String,
    private val token: String,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val ok = try { apiService.clearDb(target, token).isSuccessful } catch (e: Exception) { false }
        Toast.makeText(context, if (ok) "Cleared $target" else "Clear failed", Toast.LENGTH_SHORT).show()
    }
}
