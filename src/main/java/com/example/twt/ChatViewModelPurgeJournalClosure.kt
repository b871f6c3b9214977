/*
 * Shaped as a coroutine launch block. dateStr goes to purgeJournal unchanged, with the token. A
 * non-2xx reply or any exception gives "Purge failed", and on success the toast echoes dateStr.
 */
package com.example.twt

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

// Admin: purges the server's journal log up to and including a yyyy-MM-dd date.
internal class ChatViewModelPurgeJournalClosure(
    private val dateStr: String,
    private val token: String,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val ok = try { apiService.purgeJournal(dateStr, token).isSuccessful } catch (e: Exception) { false }
        Toast.makeText(context, if (ok) "Journal purged up to $dateStr" else "Purge failed", Toast.LENGTH_SHORT).show()
    }
}
