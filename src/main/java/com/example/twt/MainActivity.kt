/*
 * Wires the views to ChatViewModel and draws the screen from its state through one collector over
 * the merged flows. Clicks and menu items only call view-model methods. Attach and Photo leave
 * through startActivityForResult with request codes 1 and 2 and return in onActivityResult.
 */
package com.example.twt

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

// The one screen; menu items take their argument from the input and the selected message.
class MainActivity : Activity() {
    /**
     * A plain Activity has no ViewModelStore, so this one is kept here and cleared in onDestroy.
     */
    private val store = ViewModelStore()
    val viewModel = ViewModelProvider.create(store, viewModelFactory { initializer { ChatViewModel() } })[ChatViewModel::class]
    /**
     * Gains a user entry and an assistant entry per Ask AI answer.
     */
    private val aiHistory = mutableListOf<Map<String, String>>()
    /**
     * An index into the current message list. With -1, getOrNull gives null, so View, Save and
     * Delete do nothing.
     */
    private var selected = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val vm = viewModel
        val login = requireViewById<View>(R.id.login)
        val media = requireViewById<ImageView>(R.id.media)
        val list = requireViewById<ListView>(R.id.messages)
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> selected = position }
        // The callback rebuilds the menu, so the admin items can appear after login.
        login.setOnClickListener { vm.login(text(R.id.password)) { invalidateOptionsMenu() } }
        requireViewById<View>(R.id.send).setOnClickListener {
            vm.sendMessage(text(R.id.input))
            requireViewById<TextView>(R.id.input).text = ""
        }
        media.setOnClickListener { vm.currentMediaView.value = null }
        // Each emission redraws everything from every flow's current value, so it doesn't matter
        // which flow emitted. viewModelScope runs this on the main thread.
        vm.viewModelScope.launch {
            merge(vm.isLoggedIn, vm.isLoggingIn, vm.loginError, vm.myUsername, vm.onlineUsers, vm.messages, vm.currentMediaView).collect {
                requireViewById<View>(R.id.loginForm).visibility = if (vm.isLoggedIn.value) View.GONE else View.VISIBLE
                requireViewById<View>(R.id.chat).visibility = if (vm.isLoggedIn.value) View.VISIBLE else View.GONE
                login.isEnabled = !vm.isLoggingIn.value
                requireViewById<TextView>(R.id.loginError).text = vm.loginError.value
                requireViewById<TextView>(R.id.status).text = "Me: ${vm.myUsername.value} | Online: ${vm.onlineUsers.value.joinToString()}"
                adapter.clear()
                // A null part prints as empty, so an attachment without text shows as "09:30 AM
                // Bob:  m.txt".
                adapter.addAll(vm.messages.value.map { "${it.time_label} ${it.sender_name}: ${it.content_text ?: ""} ${it.file_name ?: ""}" })
                val shown = vm.currentMediaView.value
                media.visibility = if (shown == null) View.GONE else View.VISIBLE
                media.setImageBitmap(shown?.let { BitmapFactory.decodeFile(it.file.path) })
            }
        }
    }

    private fun text(id: Int) = requireViewById<TextView>(id).text.toString()

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The menu is rebuilt on each prepare, so the admin items follow isAdmin. Returning false
        // while logged out keeps the menu hidden.
        menu.clear()
        listOf("Ask AI", "Rename", "Attach", "Photo", "View", "Save", "Delete").forEach { menu.add(it) }
        if (viewModel.isAdmin.value) listOf("Clear", "Purge journal").forEach { menu.add(it) }
        return viewModel.isLoggedIn.value
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val input = text(R.id.input)
        val message = viewModel.messages.value.getOrNull(selected)
        when (val title = item.title.toString()) {
            "Ask AI" -> viewModel.viewModelScope.launch {
                val reply = viewModel.askAi(input, aiHistory.toList())
                // Appended after the reply, so the next call sees two more entries.
                aiHistory += listOf(mapOf("role" to "user", "text" to input), mapOf("role" to "assistant", "text" to reply))
                requireViewById<TextView>(R.id.aiReply).text = reply
            }
            "Rename" -> viewModel.updateName(input, this)
            "Attach" -> startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 1)
            "Photo" -> startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 2)
            "View", "Save" -> message?.media_path?.let {
                // The title alone picks isSave. A missing file name becomes "media".
                viewModel.downloadMedia(it, message.media_type ?: "", message.file_name ?: "media", this, title == "Save")
            }
            "Delete" -> message?.let { viewModel.deleteMessage(it.id, this) }
            "Clear" -> viewModel.clearDatabase(input, this)
            "Purge journal" -> viewModel.purgeJournal(try {
                // Non-lenient parsing rejects dates like 2099-13-45 instead of rolling them over.
                // Unparseable input becomes null.
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply { isLenient = false }.parse(input)?.time
            } catch (e: ParseException) { null }, this)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != RESULT_OK || data == null) return
        // Code 1 is the document picker: its URI is uploaded with the input text. Any other code
        // is taken as the camera, whose photo arrives as a Bitmap in the "data" extra.
        if (requestCode == 1) data.data?.let { viewModel.uploadFile(this, it, text(R.id.input)) }
        else data.getParcelableExtra<Bitmap>("data")?.let { viewModel.uploadBitmap(this, it) }
    }

    override fun onDestroy() {
        // Clearing the store cancels the view model's viewModelScope and its jobs.
        store.clear()
        super.onDestroy()
    }
}
