/*
 * Shaped as a coroutine launch block. Local state changes only after a 2xx reply: myUsername is
 * set, and so is the namesMap entry keyed by myBaseUser. The + operator builds a new map with that
 * entry replaced. Any exception counts as failure.
 */
package com.example.twt

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

// Changes my display name on the server, then in my own state.
internal class ChatViewModelUpdateNameClosure(
    private val newName: String,
    private val token: String,
    private val viewModel: ChatViewModel,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val ok = try { apiService.updateName(newName, token).isSuccessful } catch (e: Exception) { false }
        if (ok) {
            viewModel.myUsername.value = newName
            viewModel.namesMap.value = viewModel.namesMap.value + (viewModel.myBaseUser.value to newName)
        }
        Toast.makeText(context, if (ok) "Name changed" else "Rename failed", Toast.LENGTH_SHORT).show()
    }
}
