/*
 * Runs BrowseScreen alone against the backend from Stand.start() as user 1. It checks that
 * filters, search, paging and per-card actions show the right counts and change the store. show()
 * passes in an initial market, category and query. Its callbacks are ignored except the chat one,
 * which stores the new conversation id. waitFor polls rendered text, and waitUntil polls a store
 * condition under its lock. Every count asserted, such as "12 properties", follows from the
 * listings the store starts with.
 */
package com.gallania.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** BrowseScreen alone on the backend stand-in, signed in as Ada (user 1). */
@RunWith(RobolectricTestRunner::class)
class BrowseScreenTest {
    @get:Rule val rule = createComposeRule()
    private val backend = Stand.start()
    private val store = backend.store
    private val repo = Repo(Stand.session())
    /**
     * Set by the chat callback after Contact succeeds. It stays 0 until then.
     */
    private var chat = 0

    @After fun stop() = backend.stop()

    private fun show(market: String = "", category: String = "", query: String = "") {
        // The three strings fill the screen's initial market, category and query. The remaining
        // lambdas are no-ops apart from the chat recorder.
        rule.setContent { LsTheme { BrowseScreen(repo, market, category, query, {}, { _, _ -> }, { chat = it }, {}) } }
    }

    private fun waitFor(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Holds the store's lock while checking, because the running backend shares and changes that
     * store.
     */
    private fun waitUntil(check: () -> Boolean) = rule.waitUntil(5000) { synchronized(store) { check() } }

    @Test
    fun marketCategoryAndQueryHandedInAreApplied() {
        // Sale houses are Ikoyi, Maitama and Cantonments; "bu" keeps Maitama (Abuja), which drops any of the three would not.
        show("sale", "House", "bu")
        waitFor("1 property")
        rule.onNodeWithText("5 Bedroom Detached House, Maitama").assertExists()
    }

    @Test
    fun textSearchAndItsQueryPill() {
        show()
        waitFor("12 properties")
        // Types the query, then submits it with the keyboard action on the next line, after which
        // only the Lekki listing matches.
        rule.onNode(hasSetTextAction()).performTextInput("Lekki")
        rule.onNode(hasSetTextAction()).performImeAction()
        waitFor("1 property")
        rule.onNodeWithText("3 Bedroom Apartment in Lekki Phase 1").assertExists()
    }

    @Test
    fun cityFilter() {
        show()
        waitFor("12 properties")
        // Opens the city picker. Choosing Abuja narrows 12 properties to 3.
        rule.onNodeWithText("All locations").performClick()
        waitFor("Abuja")
        rule.onNodeWithText("Abuja").performClick()
        waitFor("3 properties")
    }

    @Test
    fun segmentLimitsTheMarket() {
        show()
        waitFor("12 properties")
        // The For Sale segment keeps 4 of the 12 properties.
        rule.onNodeWithText("For Sale").performClick()
        waitFor("4 properties")
    }

    @Test
    fun bedsBathsFurnishedAndTypeNarrowTheResults() {
        show()
        waitFor("12 properties")
        // Opens the filter sheet, where each choice narrows the last: House gives 4, Bathrooms 3+
        // gives 3, Bedrooms 4+ gives 2, and Furnished gives 1.
        rule.onNodeWithContentDescription("Filters").performClick()
        waitFor("House")
        rule.onNodeWithText("House").performClick()
        waitFor("4 properties")
        rule.onAllNodesWithText("3+")[1].performClick() // the Bathrooms row
        waitFor("3 properties")
        rule.onAllNodesWithText("4+")[0].performClick() // the Bedrooms row
        waitFor("2 properties")
        rule.onNodeWithText("Furnished").performClick()
        waitFor("1 property")
    }

    @Test
    fun nextPageLoadsAtTheEndOfTheList() {
        synchronized(store) {
            // Adds three published listings owned by user 2 with fresh ids, bringing the total to
            // 15.
            repeat(3) { store.listings += store.listingFrom(JSONObject().put("title", "Extra flat $it").put("city", "Lagos"), store.newId(), 2, "published", "2020-01-01 00:00:00") }
        }
        show()
        // "Showing 12 of 15" shows that the first page holds 12 results.
        waitFor("Showing 12 of 15 properties")
        // Scrolls the node with a vertical scroll range to index 12, the end of the first page.
        // That loads the next page, after which the header reads "15 properties".
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToIndex(12)
        waitFor("15 properties")
    }

    private fun showIkoyi() {
        show(query = "Ikoyi") // listing 2, Bayo's
        waitFor("1 property")
    }

    @Test
    fun favouriteTogglesInTheListAndInTheGrid() {
        showIkoyi()
        rule.onNodeWithContentDescription("Favourite").performClick()
        // Favourites are (user, listing) pairs, so (1 to 2) means user 1 has saved listing 2.
        waitUntil { (1 to 2) in store.favourites }
        // In grid view the same heart must toggle the favourite back off.
        rule.onNodeWithContentDescription("Grid view").performClick()
        rule.onNodeWithContentDescription("Favourite").performClick()
        waitUntil { (1 to 2) !in store.favourites }
    }

    @Test
    fun contactSendsAnEnquiryAndOpensItsChat() {
        showIkoyi()
        rule.onNodeWithText("Contact").performScrollTo().performClick()
        // Sends the prefilled enquiry unchanged. The body checked below must contain "still
        // available".
        rule.onNodeWithText("Send").performClick()
        rule.waitUntil(5000) { chat != 0 }
        synchronized(store) {
            val conv = store.conversations.single { it.id == chat }
            // The new conversation must link listing 2 with buyer 1.
            assertEquals(2 to 1, conv.listingId to conv.buyerId)
            assertTrue(store.messages.last { it.conversationId == chat }.body.contains("still available"))
        }
    }

    @Test
    fun reportSendsTheReasonAndShowsTheAnswer() {
        showIkoyi()
        rule.onNodeWithContentDescription("Report").performScrollTo().performClick()
        // Choosing a reason sends the report at once, with no separate confirm step.
        rule.onNodeWithText("Wrong price or details").performClick()
        waitFor("Thanks — we'll review this property.")
        // The newest report must target listing 2 and carry the chosen reason text.
        synchronized(store) { assertEquals(2 to "Wrong price or details", store.reports.last().let { it.targetId to it.reason }) }
    }

    @Test
    fun shareStartsAShareIntent() {
        showIkoyi()
        rule.onNodeWithContentDescription("Share").performScrollTo().performClick()
        // Robolectric records started activities, and nextStartedActivity returns the next one not
        // yet consumed.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        // The chooser wraps the actual send intent under EXTRA_INTENT.
        @Suppress("DEPRECATION") val send = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text must end with the listing's property path.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/property/luxury-4-bedroom-duplex-ikoyi"))
    }

    @Test
    fun savingTheSearchCreatesItWithAlerts() {
        show(query = "Lekki")
        waitFor("1 property")
        rule.onNodeWithContentDescription("Save search").performClick()
        rule.onNodeWithText("Alert me about new matches").performClick()
        rule.onNodeWithText("Save").performClick()
        // Waits until a saved search with alerts on exists in the store.
        waitUntil { store.savedSearches.any { it.alerts } }
        synchronized(store) {
            val s = store.savedSearches.single()
            // The name defaults to the active query, so both the name and the stored "q" read
            // "Lekki".
            assertEquals("Lekki" to "Lekki", s.name to s.query.getString("q"))
        }
    }

    @Test
    fun noResultsShowTheEmptyState() {
        show(query = "nowhere at all")
        // A query matching nothing must produce the empty-state message.
        waitFor("No properties found")
    }
}
