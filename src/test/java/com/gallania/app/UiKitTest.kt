/*
 * Robolectric-run Compose tests of shared UI pieces, each rendered inside LsTheme through one
 * compose rule: Loadable's error state and retry, ListingCard keeping the favourite tap apart from
 * opening, and LinkText turning a URL in text into a link annotation.
 */
package com.gallania.app

import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.LinkAnnotation
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiKitTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun loadableShowsErrorInsteadOfContentAndRetryCallsOnRetry() {
        var retries = 0
        // With false as the first argument, the test expects the error text and a Retry button in
        // place of the content slot, and the counter shows that Retry calls the third argument.
        rule.setContent { LsTheme { Loadable(false, "No connection", { retries++ }) { Text("content") } } }
        rule.onNodeWithText("No connection").assertExists()
        rule.onNodeWithText("content").assertDoesNotExist()
        rule.onNodeWithText("Retry").performClick()
        assertEquals(1, retries)
    }

    @Test
    fun listingCardFavouriteCallsOnFavNotOnOpen() {
        val l = Listing(7, "Two bed flat", "rent", "Flat", 1000.0, "NGN", "month", 2, 1, null, 0.0, "sqm", "Lekki", "", 0, false, false, false, "Ada", false)
        var opened = 0
        var favs = 0
        rule.setContent { LsTheme { ListingCard(l, { opened++ }, { favs++ }) } }
        rule.onNodeWithContentDescription("Favourite").performClick()
        // Pairing the counters checks in one assert that the favourite tap reached only onFav and
        // not the card's open handler.
        assertEquals(1 to 0, favs to opened)
        rule.onNodeWithText("Two bed flat").performClick()
        assertEquals(1 to 1, favs to opened)
    }

    @Test
    fun linkTextLinksUrlsWithoutTrailingPunctuation() {
        rule.setContent { LsTheme { LinkText("See https://x.example/a. Thanks", Color.Black, false, Color.Blue) } }
        // The node is found by a substring, and its AnnotatedString is read from semantics so that
        // its link annotations can be listed; the expected URL stops before the period after "/a".
        val text = rule.onNodeWithText("Thanks", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first()
        val links = text.getLinkAnnotations(0, text.length).map { (it.item as LinkAnnotation.Url).url }
        assertEquals(listOf("https://x.example/a"), links)
    }
}
