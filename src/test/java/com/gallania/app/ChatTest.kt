/*
 * Tests ChatScreen on conversation 2 against a backend started by Stand.start(), checking both
 * what the screen shows and what reaches backend.store. Every test first calls open(), which
 * composes the screen and waits for the thread to load. The helpers then type, send and attach
 * through the UI, and lastMessage reads the newest stored message under the store's lock. The
 * offline test points Api.site at Stand.DOWN and restores the real URL before it flushes the
 * queue.
 */
package com.gallania.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** ChatScreen on the backend stand-in, as Ada in conversation 2 (buyer Bayo, user 2, about her listing 12). */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * An Android compose rule is used because attach() needs a real ComponentActivity that can
     * receive picker results through its Robolectric shadow.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * JUnit builds a new instance for each test, so each test gets its own backend and its own
     * store edits (blocks, reports); stop() ends that backend afterwards.
     */
    private val backend = Stand.start()
    /**
     * The same session is handed to the Repo in open(), so pending() and flush() act on the queue
     * the screen writes to.
     */
    private val session = Stand.session()
    /**
     * Records each listing id passed to openListing; only the menu's View listing test checks it.
     */
    private val listings = mutableListOf<Int>()

    @After fun stop() = backend.stop()

    private fun open() {
        // The back callback does nothing, and openListing only records the id.
        rule.setContent { LsTheme { ChatScreen(Repo(session), 2, {}, openListing = { listings += it }) } }
        // A substring of the thread's opening message, so no test starts before the conversation
        // has loaded.
        waitFor("Good afternoon", substring = true)
    }

    /**
     * Polls the semantics tree for up to 5000 ms and fails on timeout; substring lets a short
     * phrase match inside a longer message bubble.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads under the same store lock as every other store access here; last() throws if the store
     * holds no messages.
     */
    private fun lastMessage() = synchronized(backend.store) { backend.store.messages.last() }

    private fun send(text: String) {
        // The composer is found as the only node with a set-text action, so onNode fails if the
        // screen ever shows a second text field.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("➤").performClick()
    }

    @Test
    fun openingShowsTheThreadUnderItsDayLabel() {
        open()
        rule.onNodeWithText("Bayo Lawal").assertExists()
        rule.onNodeWithText("11 Jun 2025").assertExists()
    }

    @Test
    fun sentTextAppearsInTheThreadUnderToday() {
        open()
        send("Yes, it is still available.")
        // The Today day label only appears once a message dated today has joined the thread.
        waitFor("Today")
        assertEquals("Yes, it is still available.", lastMessage().body)
    }

    @Test
    fun textSentWhileOfflineIsQueuedAndFlushedLater() {
        open()
        // Every request now goes to an unreachable address, so the send fails as offline and is
        // queued instead of stored.
        Api.site = Stand.DOWN
        send("Sent from a tunnel")
        // Exactly one queued change proves the send was held back rather than dropped.
        rule.waitUntil(5000) { session.pending() == 1 }
        Api.site = backend.url
        // Api.site must be restored first, or flush() would fail again and leave the change
        // queued.
        session.flush()
        assertEquals("Sent from a tunnel", lastMessage().body)
    }

    @Test
    fun refusedTextShowsTheServersReasonAndStaysInTheField() {
        open()
        // Adds the reverse of the pair that blocking from the menu records (see the block test),
        // so the other participant has blocked this user and the server refuses the send.
        synchronized(backend.store) { backend.store.blocks += 2 to 1 }
        send("Are you there?")
        waitFor("This member is not accepting your messages.")
        rule.onNode(hasSetTextAction()).assertTextEquals("Are you there?")
        // Nothing is queued, so a refusal from the server is not handled like an offline failure.
        assertEquals(0, session.pending())
    }

    @Test
    fun quickReplyFillsTheField() {
        open()
        rule.onNodeWithText("Is the price negotiable?").performClick()
        rule.onNode(hasSetTextAction()).assertTextEquals("Is the price negotiable?")
    }

    /**
     * Opens the attachment menu and picks a kind, then hands RESULT_OK with the file's URI to the
     * picker intent the screen started, as the system picker would.
     */
    private fun attach(kind: String, file: File) {
        rule.onNodeWithText("📎").performClick()
        rule.onNodeWithText(kind).performClick()
        // Lets the click finish launching the picker, so the shadow has a started-for-result
        // intent to answer.
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun attachedImageAndDocumentAreSentAndAnOversizeFileIsRefused() {
        open()
        val dir = rule.activity.filesDir
        // An 8 by 8 PNG written with ImageIO, so the app gets an image it can decode.
        val photo = File(dir, "gate.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        attach("Image", photo)
        // Waits on the store rather than the UI, because the upload finishes in the background.
        rule.waitUntil(5000) { lastMessage().attachmentType == "image" }

        // Text typed before attaching goes out as the document message's body, as the next
        // assertions check.
        rule.onNode(hasSetTextAction()).performTextInput("The lease")
        attach("Document", File(dir, "lease.pdf").apply { writeText("%PDF-1.4 lease") })
        rule.waitUntil(5000) { lastMessage().attachmentType == "file" }
        assertEquals("The lease", lastMessage().body)
        assertTrue(lastMessage().attachmentUrl.endsWith("lease.pdf"))
        waitFor("lease.pdf", substring = true)

        // Message count before the oversize attempt, so the assertion below can show that nothing
        // was added.
        val count = synchronized(backend.store) { backend.store.messages.size }
        // 12 shl 20 is 12,582,912 bytes, which is 12 MB; one more byte puts the file just over the
        // limit named in the error.
        attach("Document", File(dir, "big.bin").apply { writeBytes(ByteArray((12 shl 20) + 1)) })
        waitFor("That file could not be read, or is larger than 12 MB.")
        assertEquals(count, synchronized(backend.store) { backend.store.messages.size })
    }

    @Test
    fun blockingTheUserIsConfirmedFirst() {
        open()
        rule.onNodeWithText("⋮").performClick()
        rule.onNodeWithText("Block").performClick()
        // The second Block is the confirmation dialog's button. onNodeWithText needs exactly one
        // match, so the menu item must be gone by this point.
        rule.onNodeWithText("Block").performClick()
        waitFor("Blocked.")
        // Blocking from this side records the pair 1 to 2, the reverse of the pair seeded in the
        // refused-text test.
        assertTrue(synchronized(backend.store) { (1 to 2) in backend.store.blocks })
    }

    @Test
    fun reportingTheUserWithAReasonShowsTheAnswer() {
        open()
        rule.onNodeWithText("⋮").performClick()
        rule.onNodeWithText("Report").performClick()
        rule.onNodeWithText("Harassment or abuse").performClick()
        waitFor("Thanks — we'll review this user.")
        assertEquals("Harassment or abuse", synchronized(backend.store) { backend.store.reports.last().reason })
    }

    @Test
    fun viewListingInTheMenuOpensTheProperty() {
        open()
        rule.onNodeWithText("⋮").performClick()
        rule.onNodeWithText("View listing").performClick()
        // The menu reports listing 12, the listing this conversation is about.
        assertEquals(listOf(12), listings)
    }
}
