/*
 * Checks the conversations list against a local test backend, signed in as the seeded user. Each
 * test composes MessagesScreen with lambdas that record what they receive and waits until the rows
 * have loaded. It then clicks tabs, types searches or taps rows, and checks which rows show and
 * what the lambdas recorded. Rows are matched by their last-message text, using the two matchers
 * below.
 */
package com.gallania.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The conversations list (MessagesScreen) on the backend stand-in, as Ada: conversation 1 with agent Bayo, 2 from buyer Bayo. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Started at construction, before Stand.session and Repo sign in and talk to it, and stopped
     * after each test.
     */
    private val backend = Stand.start()
    private val repo = Repo(Stand.session())
    /**
     * Matches the agent conversation's row by its whole last message; the buyer row below matches
     * on a substring.
     */
    private val agentRow = hasText("Saturday at 10am works. Here is the gate.")
    private val buyerRow = hasText("Good afternoon", substring = true)

    @After fun stop() = backend.stop()

    /**
     * Composes the screen and waits up to 5 s for the buyer row, so assertions run only after the
     * list has loaded.
     */
    private fun show(openChat: (Int) -> Unit = {}, openListing: (Int) -> Unit = {}, onNewMessage: () -> Unit = {}, openWeb: (String, String) -> Unit = { _, _ -> }) {
        rule.setContent { LsTheme { MessagesScreen(repo, openChat, openListing, onNewMessage, openWeb = openWeb) } }
        rule.waitUntil(5000) { rule.onAllNodes(buyerRow).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * After conversation 1 is read, All counts 2, Unread counts 1 and Buyers counts 1, and there
     * is no Owners tab. The unread buyer row carries a 1 badge and the read agent row carries
     * none.
     */
    @Test
    fun tabsCountTheConversationsAndFilterThemWithUnreadBadges() {
        repo.chat(1) // reading conversation 1 leaves only conversation 2 unread
        show()
        rule.onNode(hasText("All") and hasText("2")).assertExists()
        rule.onNode(hasText("Unread") and hasText("1")).assertExists()
        rule.onNode(hasText("Buyers") and hasText("1")).assertExists()
        rule.onNodeWithText("Owners").assertDoesNotExist()
        rule.onNode(buyerRow and hasText("1")).assertExists()
        rule.onNode(agentRow and hasText("1")).assertDoesNotExist()

        // Tabs filter the rows: Agents keeps only the agent row, and Unread keeps only the
        // still-unread buyer row.
        rule.onNodeWithText("Agents").performClick()
        rule.onNode(agentRow).assertExists()
        rule.onNode(buyerRow).assertDoesNotExist()
        rule.onNodeWithText("Unread").performClick()
        rule.onNode(buyerRow).assertExists()
        rule.onNode(agentRow).assertDoesNotExist()
    }

    /**
     * Text input appends, so the second entry makes the query surulerex. That matches nothing, and
     * the empty message quotes the query back.
     */
    @Test
    fun searchMatchesTitleAndTellsWhenNothingMatches() {
        show()
        rule.onNode(hasSetTextAction()).performTextInput("surulere")
        rule.onNode(buyerRow).assertExists()
        rule.onNode(agentRow).assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextInput("x")
        rule.onNodeWithText("Nothing matches “surulerex”.").assertExists()
    }

    /**
     * Each lambda receives an id: clicking the agent row gives conversation 1, and the listing
     * button gives listing 12.
     */
    @Test
    fun rowOpensTheChatAndViewListingOpensTheProperty() {
        val chats = mutableListOf<Int>()
        val listings = mutableListOf<Int>()
        show({ chats += it }, { listings += it })
        rule.onNode(agentRow).performClick()
        rule.onAllNodes(hasText("View\nlisting"))[0].performClick() // the newest row: conversation 2, about listing 12
        assertEquals(listOf(1), chats)
        assertEquals(listOf(12), listings)
    }

    /**
     * Each button calls its lambda once; the web lambda gets a title and a path, joined here with
     * a bar.
     */
    @Test
    @Config(qualifiers = "h2000dp") // tall enough that the safety banner under the rows is on screen
    fun newMessageCallsOnNewMessageAndSafetyTipsOpenTheirPage() {
        var asked = 0
        val web = mutableListOf<String>()
        show(onNewMessage = { asked++ }, openWeb = { t, p -> web += "$t|$p" })
        rule.onNodeWithText("New message").performClick()
        rule.onNodeWithText("Read safety tips").performClick()
        assertEquals(1, asked)
        assertEquals(listOf("Safety tips|/safety"), web)
    }
}
