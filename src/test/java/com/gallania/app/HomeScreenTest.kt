/*
 * Tests HomeScreen alone against a local backend, with every navigation callback writing a short
 * string into opened. Callbacks that take arguments join them with bars, so the order and any
 * empty parts can be checked exactly. waitFor can wait for a text to appear or to disappear, and
 * tap waits for idle so the callbacks have run before the assertions. Store checks read
 * backend.store under its lock.
 */
package com.gallania.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** HomeScreen alone on the backend stand-in, signed in as Ada; the tall screen composes every item. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h4000dp")
class HomeScreenTest {
    @get:Rule val rule = createComposeRule()
    private val backend = Stand.start()
    private val repo = Repo(Stand.session())
    /**
     * Example: onOpenBrowse with an empty first part, category short-let and an empty query
     * records browse |short-let|.
     */
    private val opened = mutableListOf<String>()

    @After fun stop() = backend.stop()

    /**
     * Composes once per test; no test calls show() twice.
     */
    private fun show() = rule.setContent {
        LsTheme {
            HomeScreen(
                repo, onOpenListing = { opened += "listing $it" }, onOpenBrowse = { m, c, q -> opened += "browse $m|$c|$q" },
                onOpenWeb = { t, p -> opened += "web $t|$p" }, onOpenNotifications = { opened += "notifications" },
                onOpenWorkspace = { opened += "workspace" }, onOpenSaved = { opened += "saved" },
                onOpenAi = { opened += "ai" }, onOpenAccount = { opened += "account" },
            )
        }
    }

    /**
     * Matches exact text. With shown = false it waits until no node shows the text, which is how
     * the chip test sees a card leave the list.
     */
    private fun waitFor(text: String, shown: Boolean = true) = rule.waitUntil(5000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == shown
    }

    /**
     * waitForIdle lets the click's recompositions and callbacks finish before the test asserts.
     */
    private fun tap(text: String) { rule.onNodeWithText(text).performClick(); rule.waitForIdle() }

    @Test
    fun featuredListingsLoadAndAChipReloadsThem() {
        show()
        waitFor("Cosy Studio near Yaba Tech")
        // The For Sale chip reloads the featured list: the studio drops out while the duplex
        // stays.
        tap("For Sale")
        waitFor("Cosy Studio near Yaba Tech", shown = false)
        rule.onNodeWithText("Luxury 4 Bedroom Duplex in Ikoyi").assertExists()
    }

    @Test
    fun tappingACardOpensItsListing() {
        show()
        waitFor("Luxury 4 Bedroom Duplex in Ikoyi")
        tap("Luxury 4 Bedroom Duplex in Ikoyi")
        assertEquals(listOf("listing 2"), opened)
    }

    @Test
    fun theHeartSavesTheListingThroughRepo() {
        show()
        waitFor("Luxury 4 Bedroom Duplex in Ikoyi")
        // Several cards have a Favourite icon, so the match is narrowed to the one inside the
        // duplex card.
        rule.onNode(hasContentDescription("Favourite") and hasAnyAncestor(hasText("Luxury 4 Bedroom Duplex in Ikoyi"))).performClick()
        // The save is checked in the store, as the pair of user 1 and listing 2.
        rule.waitUntil(5000) { synchronized(backend.store) { (1 to 2) in backend.store.favourites } }
        // Tapping the heart must not also open the listing under it.
        assertEquals(emptyList<String>(), opened)
    }

    @Test
    fun theSearchBarSubmitsItsTextToBrowse() {
        show()
        rule.onNode(hasSetTextAction()).performTextInput("Lekki")
        // The IME action submits the search; the recorded string has empty first and second parts
        // and the query last.
        rule.onNode(hasSetTextAction()).performImeAction()
        assertEquals(listOf("browse ||Lekki"), opened)
    }

    @Test
    fun categoriesOpenBrowseOrTheirWebPage() {
        show()
        tap("Short-lets")
        tap("Map Search")
        // Short-lets opens browse filtered by its category, while Map Search opens an in-app web
        // page at its path.
        assertEquals(listOf("browse |short-let|", "web Map|/search?view=map"), opened)
    }

    @Test
    fun aCityShowsItsCountAndOpensBrowseWithThatCity() {
        show()
        // The city count comes from the backend, so it waits for the number before tapping.
        waitFor("5 properties")
        tap("Port Harcourt")
        assertEquals(listOf("browse ||Port Harcourt"), opened)
    }

    @Test
    fun aToolOpensItsWebPage() {
        show()
        tap("Floor Plan Studio")
        tap("LIST YOUR PROPERTY :")
        // Each tool passes a page title and a path to onOpenWeb.
        assertEquals(listOf("web Floor Plan Studio|/account/studio", "web My listings|/account/listings"), opened)
    }

    @Test
    fun theTenantBannerOpensTenantManagement() {
        show()
        // The banner is tapped by its COMING SOON label.
        tap("COMING SOON")
        assertEquals(listOf("web Tenant Management|/tenant-management"), opened)
    }

    @Test
    fun theHeaderOpensNotificationsWorkspaceSavedAssistantAndAccount() {
        show()
        // The header icons are found by content description and tapped in order; Menu maps to the
        // workspace callback.
        listOf("Notifications", "Menu", "Saved", "AI assistant", "Profile").forEach { rule.onNodeWithContentDescription(it).performClick() }
        assertEquals(listOf("notifications", "workspace", "saved", "ai", "account"), opened)
    }

    @Test
    fun aFailedLoadShowsItsErrorAndRetryReloads() {
        // Only GET /listings fails, so the error shows while the rest of the screen still renders.
        backend.fault("GET", "/listings", 503)
        show()
        waitFor("Service unavailable (503)")
        tap("Retry")
        waitFor("Cosy Studio near Yaba Tech")
        // After a successful retry the error text is removed, not left above the results.
        rule.onNodeWithText("Service unavailable (503)").assertDoesNotExist()
    }
}
