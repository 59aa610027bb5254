/*
 * Drives AuthScreen with a Session on the Robolectric application context, against the backend
 * from Stand.start(). signedIn counts onSignedIn calls, so tests wait until that count reaches an
 * expected value. Helpers find fields by placeholder text, scroll before clicking, and poll for
 * messages the server returns. Biometric availability is set through Robolectric's
 * ShadowBiometricManager before show(), and it decides whether the biometric opt-in row appears.
 * The session's keep and bio flags are read afterwards to check what sign-in stored.
 */
package com.gallania.app

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** AuthScreen on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @get:Rule val rule = createComposeRule()
    private val backend = Stand.start()
    private val ctx = RuntimeEnvironment.getApplication()
    private val session = Session(ctx)
    /**
     * The count is cumulative within a test, so a second sign-in is awaited as 2, not 1.
     */
    private var signedIn = 0

    @After fun stop() = backend.stop()

    /**
     * signUp picks the starting mode, and notice passes through to the screen. The fourth callback
     * is left empty.
     */
    private fun show(signUp: Boolean = false, notice: String = "") =
        rule.setContent { LsTheme { AuthScreen(session, signUp, { signedIn++ }, {}, notice) } }

    private fun type(placeholder: String, text: String) = rule.onNodeWithText(placeholder).performTextInput(text)

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun waitFor(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Clicks the sign-in button, then waits until the running total equals times. For example,
     * signIn(2) after one earlier success waits for the second callback.
     */
    private fun signIn(times: Int) {
        click("Sign in")
        rule.waitUntil(5000) { signedIn == times }
    }

    /**
     * Each test calls this before show() so the screen sees the chosen availability when it
     * composes.
     */
    private fun biometrics(on: Boolean) =
        Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(on)

    @Test
    fun signUpThenSignInReachOnSignedIn() {
        show(signUp = true)
        type("Full name", "Chi Obi"); type("Email", "chi@example.com"); type("Password", "secret123")
        click("Create account")
        rule.waitUntil(5000) { signedIn == 1 }
        assertTrue(session.signedIn())
        // Signing out leaves the screen composed. No credentials are typed again before signIn(2),
        // so the sign-in form reuses the email and password entered during sign-up.
        session.signOut()
        click("Already have an account? Sign in")
        signIn(2)
        assertTrue(session.signedIn())
        // The stored name must be the one given at sign-up, now returned by the sign-in.
        assertEquals("Chi Obi", session.name)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        show()
        type("Email", "ada@example.com"); type("Password", "wrong-one")
        click("Sign in")
        // The text shown comes from the server's rejection, and no callback or session results
        // from it.
        waitFor("Wrong email or password.")
        assertEquals(0, signedIn)
        assertFalse(session.signedIn())
    }

    @Test
    fun keepMeSignedInIsStoredOnlyWhenChecked() {
        biometrics(false)
        show()
        // With biometrics unavailable, the opt-in row is not offered at all.
        rule.onNodeWithText("Unlock with fingerprint or face").assertDoesNotExist()
        type("Email", "ada@example.com"); type("Password", "secret123")
        signIn(1)
        // keep is false unless the box is ticked. The second sign-in after ticking it must store
        // true.
        assertFalse(session.keep)
        session.signOut()
        click("Keep me signed in")
        signIn(2)
        assertTrue(session.keep)
        // bio stays false when the opt-in row was never shown.
        assertFalse(session.bio)
    }

    @Test
    fun biometricOptInShownWhenAvailableSetsBio() {
        biometrics(true)
        show()
        type("Email", "ada@example.com"); type("Password", "secret123")
        click("Unlock with fingerprint or face")
        signIn(1)
        assertTrue(session.bio)
    }

    @Test
    fun forgotPasswordShowsTheServersMessage() {
        show()
        click("Forgot password?")
        type("Email", "ada@example.com")
        click("Send reset link")
        // The confirmation, which repeats the address the user entered, comes from the server
        // whether or not an account exists.
        waitFor("If an account exists for ada@example.com, we sent a reset link.")
    }

    @Test
    fun noticeIsShown() {
        show(notice = "Your session has ended. Please sign in again.")
        rule.onNodeWithText("Your session has ended. Please sign in again.").assertExists()
    }
}
