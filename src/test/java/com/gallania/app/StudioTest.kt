/*
 * Drives the List tab against a local test backend with a signed-in session, with drafts stored on
 * the device and the account's listings on the server. The helpers wait for text, open a card's
 * menu and read a listing's status straight from the server's store while holding its lock. Tests
 * move listings between tabs through card menus and check both the message shown and the stored
 * status. Others queue drafts and check sync, including injected server failures.
 */
package com.gallania.app

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.json.JSONObject
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The List tab (ListScreen) on the backend stand-in: drafts on the phone, the account's listings by tab. */
@RunWith(RobolectricTestRunner::class)
// Tall enough that every list row is composed; a window wider than 320dp stalls a text field in a dialog
// (robolectric/robolectric#8460).
@Config(qualifiers = "w320dp-h2400dp")
@OptIn(ExperimentalTestApi::class)
class StudioTest {
    // Coroutines resume on the test thread after their network calls, as on the app's main thread.
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())
    /**
     * Started at construction, so Stand.session can sign in against it.
     */
    private val backend = Stand.start()
    private val session = Stand.session()
    private val ctx = RuntimeEnvironment.getApplication()

    @After fun stop() = backend.stop()

    /**
     * Builds a fresh Repo on the same session; both callbacks ignore their arguments.
     */
    private fun show() = rule.setContent { LsTheme { ListScreen(session, Repo(session), { _, _ -> }, {}) } }
    /**
     * waitFor matches a substring, while gone below needs the exact text; each gives up after 5 s.
     */
    private fun waitFor(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Clicks the first match, since several cards can share a button label.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()
    /**
     * Opens the menu on the card-th card that has a More options button, counting from the top,
     * then picks the item.
     */
    private fun menu(item: String, card: Int = 0) { rule.onAllNodesWithContentDescription("More options")[card].performClick(); click(item) }
    /**
     * Null once the listing is gone from the store.
     */
    private fun status(id: Int) = synchronized(backend.store) { backend.store.listing(id)?.status }
    /**
     * Uses named arguments, so the Draft's other fields keep their defaults; the state is draft
     * unless one is given.
     */
    private fun draft(title: String?, state: String = "draft", photos: List<String> = emptyList()) =
        Draft(fields = JSONObject().put("title", title).put("type", "Apartment").put("city", "Lagos").put("price", 900000), photos = photos.toMutableList(), state = state)
            .also { Drafts.save(ctx, it) }

    /**
     * The seeded account has one listing each in drafts, published and archived, and none pending.
     */
    @Test
    fun serverTabsShowTheirListingsAndCounts() {
        show()
        waitFor("Mini Flat in Surulere")
        for (tab in listOf("Drafts (1)", "Pending (0)", "Published (1)", "Archived (1)")) rule.onNodeWithText(tab).assertExists()
        click("Drafts (1)")
        waitFor("4 Bedroom Terrace in Gbagada")
        click("Archived (1)")
        waitFor("1 Bedroom Apartment in Wuse")
    }

    /**
     * Tabs loaded while online are shown from the cache once the server is down, along with an
     * offline notice.
     */
    @Test
    fun tabsAreShownFromTheCacheWhenTheStandInIsDown() {
        show()
        waitFor("Mini Flat in Surulere")
        Api.site = Stand.DOWN
        click("Drafts (1)")
        waitFor("Offline. Showing what was last saved")
        click("Published (1)")
        waitFor("Mini Flat in Surulere")
    }

    /**
     * Listing 13 is published first, so two cards show. The first card (13) is marked sold and
     * leaves the tab, then listing 12 is paused into drafts. In Archived, the second card (15) is
     * restored to draft and the first (13) is archived.
     */
    @Test
    fun publishedCardsMarkSoldPauseRestoreAndArchive() {
        synchronized(backend.store) { backend.store.listing(13)!!.status = "published" }
        show()
        waitFor("Published (2)")
        click("Show all")
        menu("Mark as sold")
        waitFor("Marked as sold.")
        gone("4 Bedroom Terrace in Gbagada")
        assertEquals("sold", status(13))
        menu("Pause listing")
        waitFor("Property paused and moved to drafts.")
        gone("Mini Flat in Surulere")
        assertEquals("draft", status(12))
        click("Archived (2)")
        click("Show all")
        waitFor("1 Bedroom Apartment in Wuse")
        menu("Restore", card = 1)
        gone("1 Bedroom Apartment in Wuse")
        assertEquals("draft", status(15))
        menu("Archive")
        rule.waitUntil(5000) { status(13) == "archived" }
        waitFor("Property archived.")
    }

    @Test
    fun removeTakesAListingOffTheAccount() {
        show()
        waitFor("Mini Flat in Surulere")
        // The first Remove button removes listing 12, after which the store no longer holds it.
        click("Remove")
        rule.waitUntil(5000) { status(12) == null }
        waitFor("Property removed.")
    }

    @Test
    fun shareSendsThePublishedListingsLink() {
        show()
        waitFor("Mini Flat in Surulere")
        click("Show all")
        menu("Share")
        // Sharing goes through a chooser, and the SEND intent travels in its EXTRA_INTENT.
        val chooser = shadowOf(ctx).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://homes-studio.example/property/mini-flat-surulere"))
    }

    /**
     * Preview shows the photo count and the state, and Rename replaces the title. Duplicate adds a
     * draft with (copy) appended. Delete asks for confirmation, hence the second Delete click.
     */
    @Test
    fun previewRenameDuplicateAndDeleteADraft() {
        draft("Garden flat")
        show()
        waitFor("Garden flat")
        click("Preview")
        waitFor("0 photo(s) · Draft")
        click("Close")
        click("Rename")
        rule.onNode(hasSetTextAction()).performTextReplacement("Garden cottage")
        click("Save")
        waitFor("Garden cottage")
        click("Show all")
        menu("Duplicate")
        waitFor("Copy saved as a separate draft.")
        assertEquals(setOf("Garden cottage", "Garden cottage (copy)"), Drafts.all(ctx).map { it.title }.toSet())
        menu("Delete")
        click("Delete")
        waitFor("Draft deleted.")
        assertEquals(1, Drafts.all(ctx).size)
    }

    /**
     * The Apartment template fills in the title and the type, and saving stores it as the only
     * draft.
     */
    @Test
    fun aTemplateStartsADraft() {
        show()
        click("Use Template")
        click("Apartment")
        waitFor("Save draft")
        click("Save draft")
        val d = Drafts.all(ctx).single()
        assertEquals("My apartment" to "apartment", d.title to d.fields.optString("type"))
    }

    /**
     * Continue Draft opens the editor on the latest draft, showing its title.
     */
    @Test
    fun continueOpensTheLatestDraftInTheEditor() {
        draft("Lekki duplex")
        show()
        click("Continue Draft")
        waitFor("Edit property")
        rule.onNodeWithText("Lekki duplex").assertExists()
    }

    /**
     * Of two queued drafts, the one without a title draws the server's rejection on screen, while
     * the titled one reaches the server.
     */
    @Test
    fun syncNowSendsWaitingDraftsAndShowsTheServersRejection() {
        draft("Shop to let", "queued")
        draft(null, "queued")
        show()
        waitFor("Shop to let")
        click("Show all")
        menu("Sync now")
        waitFor("Please add a title.")
        assertTrue(synchronized(backend.store) { backend.store.listings.any { it.title == "Shop to let" } })
    }

    /**
     * A 503 is injected on the photo path. The first retry makes the listing but keeps the draft.
     * The second retry uploads the photo to that same listing, leaving one listing with one photo
     * and no drafts.
     */
    @Test
    fun retryPendingAfterARefusedPhotoReusesTheListingItMade() {
        val photo = File(ctx.filesDir, "p.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        draft("Studio flat", "queued", listOf(photo.path))
        backend.fault("POST", "/listings/", 503)
        show()
        click("Pending (1)")
        click("Retry now")
        waitFor("Sync attempted.")
        assertEquals(1, Drafts.all(ctx).size)
        click("Retry now")
        rule.waitUntil(5000) { Drafts.all(ctx).isEmpty() }
        val l = synchronized(backend.store) { backend.store.listings.single { it.title == "Studio flat" } }
        assertEquals(1, l.photos.size)
    }
}
