/*
 * Drives the account-area screens (saved, notifications, workspace, compare, tenants, account) in
 * a Robolectric compose rule against the backend that Stand.start() runs for each test instance,
 * with a Repo built on Stand.session(). The screens' navigation callbacks are swapped for
 * recorders. openWeb appends each title and path pair to web, and per-test lists or counters catch
 * the other callbacks. Assertions can then check both what a screen rendered and where it asked to
 * go. When a screen writes to the server, the test reads backend.store inside
 * synchronized(backend.store) to see the change. stop() shuts the backend down after every test.
 */
package com.gallania.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account lists and the hub (Saved, Notifications, Workspace, Compare, Tenants, Account) on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountAreaTest {
    @get:Rule val rule = createComposeRule()
    /**
     * JUnit builds a new instance per test, so each test method gets its own backend and store.
     * Field order makes Stand.start() run before Stand.session() on the next line.
     */
    private val backend = Stand.start()
    private val repo = Repo(Stand.session())
    private val web = mutableListOf<Pair<String, String>>()
    private val openWeb: (String, String) -> Unit = { t, p -> web += t to p }

    @After fun stop() = backend.stop()

    /**
     * Polls for up to 5000 ms until at least one node carries exactly this text. The screens load
     * from the server asynchronously, so any check on loaded content must wait here first.
     */
    private fun waitText(t: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun savedListsTheUsersListingsOpeningOneKeepsItAndUnsavingOneRemovesIt() {
        val opened = mutableListOf<Int>()
        // opened collects every listing id SavedScreen hands to its open callback. The first
        // lambda is left empty.
        rule.setContent { LsTheme { SavedScreen(repo, {}, { opened += it }) } }
        waitText("3 Bedroom Apartment in Lekki Phase 1")
        rule.onNodeWithText("2 Bedroom Apartment in East Legon").assertExists()
        rule.onNodeWithText("3 Bedroom Apartment in Lekki Phase 1").performClick()
        assertEquals(1, opened.size)
        // This taps the first heart, and the test does not assume which listing renders first. It
        // asks the store afterwards which favourite is left.
        rule.onAllNodesWithContentDescription("Favourite")[0].performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("Favourite").fetchSemanticsNodes().size == 1 }
        // Reads user 1's remaining favourite listing ids (the second element of each pair) while
        // holding the store's lock, because the running backend shares that store.
        val left = synchronized(backend.store) { backend.store.favourites.filter { it.first == 1 }.map { it.second } }
        assertEquals(1, left.size)
        // Derives the vanished card from what survived. For example, left == [10] means the Lekki
        // title is the one that must no longer be shown.
        val gone = if (left == listOf(10)) "3 Bedroom Apartment in Lekki Phase 1" else "2 Bedroom Apartment in East Legon"
        rule.onNodeWithText(gone).assertDoesNotExist()
    }

    @Test
    fun notificationsOpenTheirPathAndMarkAllRead() {
        rule.setContent { LsTheme { NotificationsScreen(repo, {}, openWeb) } }
        waitText("Your listing is live")
        rule.onNodeWithText("New message from Bayo Lawal").assertExists()
        rule.onNodeWithText("Your listing is live").performClick()
        // Tapping a notification opens its path as a site page titled with the notification text.
        // It is the only web call.
        assertEquals(listOf("Your listing is live" to "/property/mini-flat-surulere"), web)
        rule.onNodeWithText("Mark all read").performClick()
        // Mark-all-read is checked only through the server state, by waiting for user 1's unread
        // count to reach 0.
        rule.waitUntil(5000) { synchronized(backend.store) { backend.store.unreadNotifications(1) == 0 } }
    }

    @Test
    fun workspaceShowsStatsAndItsShortcutsOpenTheirPages() {
        var opened = 0
        // The lambda assigns rather than appends, so opened ends up holding only the last listing
        // id passed.
        rule.setContent { LsTheme { WorkspaceScreen(repo, {}, { opened = it }, openWeb) } }
        waitText("Active Properties")
        rule.onNodeWithText("₦390,000").assertExists()
        // Both shortcuts are scrolled into view before clicking, because they may lie outside the
        // visible part of the screen.
        rule.onNodeWithText("List a Property").performScrollTo().performClick()
        rule.onNodeWithText("Floor Plan Studio").performScrollTo().performClick()
        assertEquals(listOf("List a Property" to "/account/listings/new", "Floor Plan Studio" to "/account/studio"), web)
        // Opens the property list. The two rows below go through the listing-id callback, so the
        // last one tapped must report id 12.
        rule.onNodeWithText("Properties").performScrollTo().performClick()
        rule.onNodeWithText("Mini Flat in Surulere").performScrollTo().performClick()
        rule.onNodeWithText("Shop Space in Osu").performScrollTo().performClick()
        assertEquals(12, opened)
        // The newest web call is the My Properties page rather than a listing page, which shows
        // that listing taps did not go through openWeb.
        assertEquals("My Properties" to "/account/listings", web.last())
    }

    @Test
    fun compareShowsTheListingsSideBySideAndRemoveDropsOne() {
        // Copies repo.saved() into a snapshot state list so that the remove lambda changes what
        // the screen recomposes with.
        val items = mutableStateListOf(*repo.saved().toTypedArray())
        rule.setContent { LsTheme { CompareScreen(items, {}, { items.remove(it) }, {}) } }
        rule.onNodeWithText("3 Bedroom Apartment in Lekki Phase 1").assertExists()
        rule.onNodeWithText("2 Bedroom Apartment in East Legon").assertExists()
        rule.onNodeWithText("Bedrooms").assertExists()
        // Removing one of the two listings leaves one. The screen then shows the pick-at-least-two
        // prompt instead of a comparison.
        rule.onAllNodesWithText("Remove")[0].performClick()
        assertEquals(1, items.size)
        rule.onNodeWithText("Pick at least two").assertExists()
    }

    @Test
    fun tenantsShowsTheSummaryAndUnits() {
        rule.setContent { LsTheme { TenantsScreen(repo, {}, openWeb) } }
        waitText("Total rent under management")
        rule.onNodeWithText("₦390,000").assertExists()
        rule.onNodeWithText("₦240,000").assertExists()
        // Scrolls the unit row into view so the tenant and property line under it are composed
        // before they are asserted.
        rule.onNodeWithText("Flat 2A").performScrollTo()
        rule.onNodeWithText("Chidi Eze").assertExists()
        rule.onNodeWithText("3 Bedroom · Okafor Court · Surulere, Lagos").assertExists()
        rule.onNodeWithText("Open full tenant tools").performScrollTo().performClick()
        // The footer link opens the tenant management path under the title "Tenant tools".
        assertEquals(listOf("Tenant tools" to "/tenant-management"), web)
    }

    @Test
    fun accountRowsCallWhatTheyShouldAndSignOutAsksFirst() {
        val calls = mutableListOf<String>()
        rule.setContent {
            LsTheme {
                // Each of these five lambdas records one in-app destination. Rows that lead to
                // site pages go through openWeb instead.
                AccountScreen(repo, openWeb, { calls += "saved" }, { calls += "notifications" }, { calls += "workspace" },
                    { calls += "ai" }, { calls += "signout" })
            }
        }
        waitText("Ada Okafor")
        // Waits for both the profile name and the unread-alerts line, so the rows are clicked only
        // after both loads have finished.
        waitText("Unread alerts")
        // The click order matters, because both recorders are compared below as ordered lists.
        listOf("Saved Properties", "Notifications", "My Workspace", "AI Assistant",
            "My Profile", "My listings", "Tenant Management", "Security", "Help & Support")
            .forEach { rule.onNodeWithText(it).performScrollTo().performClick() }
        assertEquals(listOf("saved", "notifications", "workspace", "ai"), calls)
        assertEquals(listOf("My Profile" to "/account/profile", "My listings" to "/account/listings",
            "Tenant Management" to "/tenant-management", "Security" to "/account/security", "Help & Support" to "/help"), web)
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        rule.onNodeWithText("Sign out of Gallania?").assertExists()
        // The first tap only opens the confirmation dialog, so the sign-out callback must not have
        // fired yet.
        assertTrue("signout" !in calls)
        // The confirm button also reads "Sign out". Requiring a dialog ancestor picks it over the
        // row behind the dialog.
        rule.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performClick()
        assertEquals("signout", calls.last())
        rule.onNodeWithText("Sign out of Gallania?").assertDoesNotExist()
    }
}
