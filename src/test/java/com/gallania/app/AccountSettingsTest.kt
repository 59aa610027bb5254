/*
 * Drives the profile, security, help and assistant screens against the backend from Stand.start(),
 * using a Repo on Stand.session(), with openWeb recording each title and path pair. Tests that
 * check server effects read backend.store under its lock. backend.fault makes one method and path
 * answer with an error status, so the error display can be checked. waitText can match a
 * substring, for answers whose full wording depends on results.
 */
package com.gallania.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Profile, Security, Help and the assistant on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    @get:Rule val rule = createComposeRule()
    private val backend = Stand.start()
    private val repo = Repo(Stand.session())
    private val web = mutableListOf<Pair<String, String>>()
    private val openWeb: (String, String) -> Unit = { t, p -> web += t to p }

    @After fun stop() = backend.stop()

    private fun waitText(t: String, substring: Boolean = false) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(t, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun profileLoadsAndSaves() {
        rule.setContent { LsTheme { ProfileScreen(repo, {}, openWeb) } }
        waitText("ada@example.com")
        // The city field is found by its loaded value, so this step needs the profile to have
        // loaded "Lagos" first. performTextReplacement swaps in the whole new value.
        rule.onNodeWithText("Lagos").performTextReplacement("Abuja")
        rule.onNodeWithText("Save changes").performScrollTo().performClick()
        waitText("Saved.")
        val ada = synchronized(backend.store) { backend.store.user(1)!! }
        // Only the city was edited, so name and phone must come back unchanged after the save
        // while the city now reads Abuja.
        assertEquals(listOf("Ada Okafor", "+234 803 555 0101", "Abuja"), listOf(ada.name, ada.phone, ada.city))
    }

    @Test
    fun securityListsSessionsAndSignOutEverywhereEndsThisSession() {
        // A direct login with Api.request gives user 1 a second session. The next assertion then
        // expects exactly one "Last active" entry.
        Api.request("POST", "/auth/login", JSONObject().put("email", "ada@example.com").put("password", "secret123"))
        var signedOut = 0
        rule.setContent { LsTheme { SecurityScreen(repo, {}, openWeb) { signedOut++ } } }
        waitText("This device")
        assertEquals(1, rule.onAllNodesWithText("Last active", substring = true).fetchSemanticsNodes().size)
        rule.onNodeWithText("Sign out of all devices").performScrollTo().performClick()
        rule.waitUntil(5000) { signedOut == 1 }
        // Every session belonging to user 1 must be ended, including the one this test's repo
        // uses, which is why signedIn() is false afterwards.
        assertTrue(synchronized(backend.store) { backend.store.sessions.filter { it.userId == 1 }.all { it.ended } })
        assertFalse(repo.session.signedIn())
    }

    @Test
    fun securitySignsOutOnlyAfterConfirming() {
        var signedOut = 0
        rule.setContent { LsTheme { SecurityScreen(repo, {}, openWeb) { signedOut++ } } }
        waitText("This device")
        // The terms link opens as a site page, and it must be the only openWeb call.
        rule.onNodeWithText("Terms of Service").performScrollTo().performClick()
        assertEquals("Terms of Service", web.single().first)
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        // Cancelling must leave the callback unfired and the session still signed in.
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(0, signedOut)
        assertTrue(repo.session.signedIn())
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        // This picks the dialog's own "Sign out" button rather than the row behind it.
        rule.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(5000) { signedOut == 1 }
        assertFalse(repo.session.signedIn())
    }

    @Test
    fun helpShowsTheSupportAddressFromConfigAndTheFaqOpensAndCloses() {
        // Puts a support address into the store's config before the screen composes, so the
        // address shown can only have come from the config the screen fetches.
        synchronized(backend.store) { backend.store.config.put("support_email", "care@example.com") }
        rule.setContent { LsTheme { HelpScreen(repo, {}, openWeb, {}) } }
        waitText("care@example.com")
        val answer = "Open a property and tap Contact Agent. Your message appears under Messages."
        rule.onNodeWithText(answer).assertDoesNotExist()
        // The question toggles its answer: the first tap reveals it and the second hides it again.
        rule.onNodeWithText("How do I contact an owner?").performClick()
        rule.onNodeWithText(answer).assertExists()
        rule.onNodeWithText("How do I contact an owner?").performClick()
        rule.onNodeWithText(answer).assertDoesNotExist()
    }

    /**
     * Types into the only text field and taps the last clickable node in semantics order, which
     * this test takes to be the send control.
     */
    private fun ask(q: String) {
        rule.onNode(hasSetTextAction()).performTextInput(q)
        rule.onAllNodes(hasClickAction()).onLast().performClick()
    }

    @Test
    fun assistantAnswersWithListingActions() {
        var listing = 0
        // listing records the listing-id callback passed as the trailing lambda. It stays 0 unless
        // that callback fires.
        rule.setContent { LsTheme { AiScreen(repo, {}, openWeb) { listing = it } } }
        ask("Any studio for rent in Lagos?")
        waitText("I found", substring = true)
        rule.onNodeWithText("Cosy Studio near Yaba Tech").performClick()
        // A suggested listing opens as a site page titled with the listing under a /property/
        // path, and the listing-id callback stays untouched.
        assertEquals("Cosy Studio near Yaba Tech", web.single().first)
        assertTrue(web.single().second.startsWith("/property/"))
        assertEquals(0, listing)
    }

    @Test
    fun assistantShowsAnErrorAnswer() {
        // Makes POST /api/guide answer 503, so the screen must show the status as the assistant's
        // reply.
        backend.fault("POST", "/api/guide", 503)
        rule.setContent { LsTheme { AiScreen(repo, {}, openWeb, {}) } }
        ask("Any studio for rent in Lagos?")
        waitText("Service unavailable (503)")
    }
}
