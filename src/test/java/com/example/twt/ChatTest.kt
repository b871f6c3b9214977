/*
 * Drives MainActivity under Robolectric against an in-process TwtServer on a free loopback port,
 * by clicking views and calling onOptionsItemSelected directly. Network calls run on background
 * threads, but the main-thread work they queue runs only when the test idles the main looper. Each
 * test gets a fresh server and activity.
 */
package com.example.twt

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import stubs.TwtServer

/**
 * Binds port 0 to find a free port, then sets twt.server before apiService is first initialized,
 * which is when the property is read.
 */
private val port = ServerSocket(0).use { it.localPort }.also { System.setProperty("twt.server", "http://localhost:$it/") }

// The jobs through the screen, against the stand-in from stubs/.
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Declared before the activity, so the server is up before MainActivity and its view model are
     * built. ann is an admin and bob is not.
     */
    private val server = TwtServer("key", listOf("ann:Ann:pa:admin", "bob:Bob:pb")).start(port)
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val vm = activity.viewModel
    private val photo = Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565))

    @After
    fun stop() = server.stop(0)

    // Runs the main looper until done, up to about 9 s.
    private fun await(done: () -> Boolean) {
        // Runs due main-thread work and advances the looper clock 50 ms, then sleeps so background
        // calls can progress.
        repeat(180) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(50)
        }
        fail()
    }

    private fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()
    private fun type(id: Int, text: String) = activity.requireViewById<TextView>(id).setText(text)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Replies RESULT_OK to the last started activity, carrying its request code.
     */
    private fun result(data: Intent) = shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, data)

    private fun login(password: String = "pa") {
        type(R.id.password, password)
        activity.requireViewById<View>(R.id.login).performClick()
        await { !vm.isLoggingIn.value }
    }

    // On the first message, with the input.
    private fun menu(title: String, input: String = "") {
        // Sets selected to 0 through the click listener, even when the list is empty.
        activity.requireViewById<ListView>(R.id.messages).performItemClick(null, 0, 0)
        type(R.id.input, input)
        // Calling this directly skips onPrepareOptionsMenu, so admin items run for any user.
        activity.onOptionsItemSelected(RoboMenuItem().apply { this.title = title })
    }

    // Another client posts a file through macroMedia.
    private fun macro(secret: String = "key") = runBlocking {
        // No login is needed: the server checks only the secret and posts each part as a message
        // from Macro.
        apiService.macroMedia(secret, listOf(MultipartBody.Part.createFormData("file", "m.txt", "x".toRequestBody())))
    }

    private fun attach() {
        login()
        menu("Attach", "notes")
        // A named pipe: reading it blocks until the thread below writes to it, one second later.
        val pipe = File(activity.cacheDir, "att").apply { ProcessBuilder("mkfifo", "$this").start().waitFor() }
        thread { pipe.writer().use { Thread.sleep(1000); it.write("data") } }
        result(Intent().setData(Uri.fromFile(pipe)))
        // Read off the main thread: no toast yet.
        assertNull(toast())
        await { vm.messages.value.singleOrNull()?.let { it.content_text to it.file_name } == ("notes" to "file.bin") }
    }

    @Test
    fun loginSaysWhyItFails() {
        login("wrong")
        assertEquals("Invalid Token. Please try again.", text(R.id.loginError))
        // With the server stopped, the next login fails at the connection rather than with a
        // status code.
        server.stop(0)
        login()
        await { text(R.id.loginError).startsWith("Network error: ") }
    }

    @Test
    fun pollBringsMessagesAndWhoIsOnline() {
        login()
        // The server's log shows what each poll asks for.
        var request = ""
        // The filter returns false, so records are only gathered and never printed.
        Logger.getLogger("com.sun.net.httpserver").apply { level = Level.ALL }.setFilter { request += it.message; false }
        macro()
        macro()
        // The two posts get ids 1 and 2, so a later poll asks min_id=2. Ann shows as online only
        // once a poll with ping=1 has set her seen time.
        await { vm.messages.value.size == 2 && text(R.id.status) == "Me: Ann | Online: Ann" && "min_id=2&" in request }
    }

    @Test
    fun sentMessageShowsAtOnceThenThePolledCopy() {
        login()
        type(R.id.input, "hello")
        activity.requireViewById<View>(R.id.send).performClick()
        // Right after the click, only the local copy is listed, with an id above 10^12. The poll
        // then leaves just the server's copy, with id 1.
        assertTrue(vm.messages.value.single().id > 1_000_000_000_000)
        await { vm.messages.value.map { it.id to it.content_text } == listOf(1L to "hello") }
    }

    @Test
    fun attachSendsTheInputText() = attach()

    @Test
    fun photo() {
        login()
        menu("Photo")
        result(photo)
        await { vm.messages.value.singleOrNull()?.media_type == "image/jpeg" }
    }

    @Test
    fun viewMedia() {
        attach()
        menu("View")
        await { vm.currentMediaView.value?.file?.readText() == "data" && activity.requireViewById<View>(R.id.media).isShown }
    }

    @Test
    fun saveMedia() {
        attach()
        menu("Save")
        await { toast()?.startsWith("Saved to ") == true }
        assertEquals("data", File(toast().removePrefix("Saved to ")).readText())
    }

    @Test
    fun deleteMessage() {
        attach()
        menu("Delete")
        await { vm.messages.value.isEmpty() }
    }

    @Test
    fun failuresSaySoAndLeaveAllAsItWas() {
        // bob is not an admin and the macro message isn't his, so delete, clear and purge get 403,
        // and the path "none" gets 404.
        login("pb")
        macro()
        await { vm.messages.value.size == 1 }
        menu("Delete")
        await { toast() == "Delete failed" }
        vm.downloadMedia("none", "", "x", activity, false)
        await { toast() == "Download failed" && vm.messages.value.size == 1 && vm.currentMediaView.value == null }
        menu("Clear", "messages")
        await { toast() == "Clear failed" }
        menu("Purge journal", "2099-12-31")
        await { toast() == "Purge failed" }
    }

    @Test
    fun renameRefusesABlankName() {
        login()
        // The server refuses a blank name with 400.
        menu("Rename", " ")
        await { toast() == "Rename failed" }
        menu("Rename", "Zed")
        await { text(R.id.status).startsWith("Me: Zed") && vm.namesMap.value["ann"] == "Zed" }
    }

    @Test
    fun askAiKeepsTheConversation() {
        login()
        menu("Ask AI", "hi")
        await { text(R.id.aiReply) == "You asked \"hi\" after 0 turns." }
        // History is empty for the first question and holds two entries, the question and its
        // answer, for the second.
        menu("Ask AI", "more")
        await { text(R.id.aiReply) == "You asked \"more\" after 2 turns." }
    }

    @Test
    fun adminClears() {
        login()
        menu("Clear", "messages")
        await { toast() == "Cleared messages" }
    }

    @Test
    fun adminPurgesButABadDateSendsNothing() {
        login()
        // This doesn't match yyyy-MM-dd, so the wait and idle below must bring no toast.
        menu("Purge journal", "31/12/2099")
        Thread.sleep(500)
        shadowOf(getMainLooper()).idle()
        assertNull(toast())
        menu("Purge journal", "2099-12-31")
        await { toast() == "Journal purged up to 2099-12-31" }
    }

    @Test
    fun macroMediaNeedsTheSecret() = assertEquals(listOf(403, 200), listOf(macro("bad").code(), macro().code()))

    // Not a test: the README's launcher.
    @Test
    fun launch() = File(System.getProperty("steps")).forEachLine { line ->
        val (verb, arg) = line.split(" ", limit = 2) + ""
        fun <T : View> view(name: String): T = activity.requireViewById(activity.resources.getIdentifier(name, "id", activity.packageName))
        // "type input hello" sets the view with id input to hello, "pick 0" selects the first row,
        // and "wait 3" runs 60 rounds of 50 ms, about three seconds.
        when (verb) {
            "type" -> view<TextView>(arg.substringBefore(" ")).text = arg.substringAfter(" ")
            "click" -> view<View>(arg).performClick()
            "pick" -> view<ListView>("messages").performItemClick(null, arg.toInt(), 0)
            "menu" -> activity.onOptionsItemSelected(RoboMenuItem().apply { title = arg })
            "result" -> result(if (arg == "photo") photo else Intent().setData(Uri.fromFile(File(arg))))
            "wait" -> repeat(arg.toInt() * 20) {
                Thread.sleep(50)
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            }
        }
        shadowOf(getMainLooper()).idle()
        // The latest toast stays until a newer one replaces it.
        println("> $line\n${screen(activity.requireViewById(android.R.id.content))}  toast: ${toast()}")
    }

    /**
     * Hidden views are skipped along with their children. ListView is matched before ViewGroup, so
     * its rows print as numbered adapter items.
     */
    private fun screen(view: View): String = when {
        !view.isShown -> ""
        view is TextView -> "  ${view.resources.getResourceEntryName(view.id)}: ${view.text}\n"
        view is ListView -> (0 until view.count).joinToString("") { "  $it. ${view.getItemAtPosition(it)}\n" }
        view is ViewGroup -> (0 until view.childCount).joinToString("") { screen(view.getChildAt(it)) }
        else -> ""
    }
}
