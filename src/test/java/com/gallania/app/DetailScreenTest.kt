/*
 * Tests DetailScreen against a fresh local backend, opening listings by numeric id or by slug. The
 * callbacks are recorded into lists so tests can check navigation, and backend.store is read under
 * its lock to confirm server-side effects. backend.fault makes chosen requests fail, so error
 * paths can be checked. inCompare is kept in local compose state, so the compare button flips just
 * as it would for a real caller.
 */
package com.gallania.app

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.gallania.stubs.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailScreenTest {
    /**
     * A plain compose rule is enough here because no test needs a result from a started activity.
     */
    @get:Rule val rule = createComposeRule()
    /**
     * Both are assigned in setUp before each test, so the backend is started before the Repo's
     * session is created.
     */
    private lateinit var backend: Backend
    private lateinit var repo: Repo
    /**
     * Conversation ids passed to onOpenChat.
     */
    private val chats = mutableListOf<Int>()
    /**
     * Listing ids passed to onOpenListing, for example from a similar-listing card.
     */
    private val opened = mutableListOf<Int>()
    /**
     * Each map request as its target paired with the Boolean flag DetailScreen passes.
     */
    private val maps = mutableListOf<Pair<MapTarget, Boolean>>()
    /**
     * Every Listing passed to onToggleCompare, one entry per tap whether it adds or removes.
     */
    private val compared = mutableListOf<Listing>()

    @Before fun setUp() { backend = Stand.start(); repo = Repo(Stand.session()) }
    @After fun tearDown() = backend.stop()

    /**
     * key may be an id or a slug, and wait defaults to the title of listing 1, so show("1")
     * returns only after that listing has loaded.
     */
    private fun show(key: String, wait: String = "3 Bedroom Apartment in Lekki Phase 1") {
        rule.setContent {
            LsTheme {
                // Flipped by onToggleCompare, so after one tap the button reads Remove from
                // compare.
                var inCompare by remember { mutableStateOf(false) }
                DetailScreen(repo, key, onBack = {}, onOpenListing = { opened += it }, onOpenChat = { chats += it },
                    onOpenWeb = { _, _ -> }, inCompare = inCompare, onToggleCompare = { compared += it; inCompare = !inCompare },
                    onOpenMap = { tg, a -> maps += tg to a })
            }
        }
        waitFor(wait)
    }

    /**
     * Matches by substring and fails after 5000 ms.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The detail page scrolls, so the node is scrolled into view before the click; performScrollTo
     * fails if the node has no scrollable ancestor.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun opensById() {
        show("1")
        rule.onNodeWithText("12 Admiralty Way, Lekki Phase 1").assertExists()
    }

    @Test fun opensBySlug() {
        show("luxury-4-bedroom-duplex-ikoyi", wait = "Luxury 4 Bedroom Duplex in Ikoyi")
    }

    @Test fun unknownKeyShowsServerErrorWithRetry() {
        // An unknown slug does not crash the screen: it shows the server's message together with a
        // Retry button.
        show("no-such-place", wait = "This property is no longer available.")
        rule.onNodeWithText("Retry").assertExists()
    }

    @Test fun enquiryOpensTheChat() {
        show("1")
        click("Send enquiry")
        rule.onNode(hasSetTextAction()).performTextInput("Is it still available?")
        rule.onNodeWithText("Send").performClick()
        rule.waitUntil(5000) { chats.isNotEmpty() }
        // single() also proves the enquiry created exactly one conversation for listing 1 and
        // buyer 1, and that id is the one passed to onOpenChat.
        val cid = synchronized(backend.store) { backend.store.conversations.single { it.listingId == 1 && it.buyerId == 1 }.id }
        assertEquals(listOf(cid), chats)
    }

    @Test fun emptyEnquiryIsNotSent() {
        show("1")
        click("Send enquiry")
        // With an empty field, Send is disabled and the click does nothing, so chats stays empty.
        rule.onNodeWithText("Send").assertIsNotEnabled().performClick()
        rule.waitForIdle()
        assertTrue(chats.isEmpty())
    }

    @Test fun failedEnquiryShowsTheServersMessageInTheDialog() {
        // Set before show(), so the enquiry's POST to /api/connect gets a 503 and the dialog shows
        // the error text built from it.
        backend.fault("POST", "/api/connect", 503)
        show("1")
        click("Send enquiry")
        rule.onNode(hasSetTextAction()).performTextInput("Hello")
        rule.onNodeWithText("Send").performClick()
        waitFor("Service unavailable (503)")
        // Send becomes enabled again after the failure, so the user can retry from the same
        // dialog.
        rule.onNodeWithText("Send").assertIsEnabled()
        assertTrue(chats.isEmpty())
    }

    @Test fun ownListingOffersNoContact() {
        // Listing 12 belongs to the signed-in user, so the page says so and offers no contact
        // buttons.
        show("12", wait = "This is your listing.")
        rule.onNodeWithText("Send enquiry").assertDoesNotExist()
    }

    @Test fun saveToggles() {
        show("1")
        // Ada has listing 1 among her favourites in the seed.
        rule.onNodeWithContentDescription("Saved").performClick()
        // The icon's description changes from Saved to Save only after the removal has gone
        // through.
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("Save").fetchSemanticsNodes().isNotEmpty() }
        // The favourite pair for listing 1 is gone from the store, so the unsave reached the
        // server.
        assertTrue(synchronized(backend.store) { (1 to 1) !in backend.store.favourites })
        rule.onNodeWithContentDescription("Save").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("Saved").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(synchronized(backend.store) { (1 to 1) in backend.store.favourites })
    }

    @Test fun compareToggles() {
        show("1")
        click("Add to compare")
        click("Remove from compare")
        // Both taps pass the same listing, so one add followed by one remove records id 1 twice.
        assertEquals(listOf(1, 1), compared.map { it.id })
    }

    @Test fun reportSendsReasonAndShowsAnswer() {
        show("1")
        rule.onNodeWithContentDescription("Report").performClick()
        rule.onNodeWithText("Wrong price or details").performClick()
        waitFor("Thanks — we'll review this property.")
        val r = synchronized(backend.store) { backend.store.reports.single() }
        // single() also shows that the report was sent exactly once.
        assertEquals(1 to "Wrong price or details", r.targetId to r.reason)
    }

    @Test fun callAndWhatsAppStartTheirIntents() {
        show("1")
        // Robolectric records activities started from the app on the application's shadow, and
        // nextStartedActivity takes them in order.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        click("Call")
        // Call starts a dial intent with a tel: URI for the listing's contact number, not a direct
        // call.
        app.nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL to "tel:+2348055550202", it.action to it.dataString) }
        click("WhatsApp")
        // WhatsApp opens a web link built from the same number without the leading plus sign.
        assertEquals("https://wa.me/2348055550202", app.nextStartedActivity.dataString)
    }

    @Test fun mapOpensWithTheListingsTarget() {
        show("1")
        click("Directions")
        // single() fails if Directions sent more or fewer than one map request.
        val (tg, auto) = maps.single()
        // The target carries the listing's title and pin, and the flag is true.
        assertEquals(listOf("3 Bedroom Apartment in Lekki Phase 1", 6.4474 to 3.4722, true), listOf(tg.title, tg.pin, auto))
    }

    @Test fun similarListingOpensByItsId() {
        show("1")
        // The card sits below the fold in a row inside the scrolling page, so it is tapped through its click action.
        rule.onNodeWithText("Luxury 4 Bedroom Duplex in Ikoyi").performSemanticsAction(SemanticsActions.OnClick)
        // The similar card for the Ikoyi duplex passes its numeric id, 2, and not its slug.
        assertEquals(listOf(2), opened)
    }
}
