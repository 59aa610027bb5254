/*
 * Tests MainActivity end to end, through its intro, sign-in and shell, against a local backend.
 * Each test launches the activity with ActivityScenario, as a fresh process would, after resetting
 * Launch's process-wide flags. Sessions are set up with Stand.session() and read back with
 * Session(app), so tests can check what survives a restart. The helpers wait up to 10 seconds,
 * click the first match for a text, and dig WebViews out of the view tree to check the loaded
 * page.
 */
package com.gallania.app

import android.app.NotificationManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.util.ReflectionHelpers

/** MainActivity as one whole (App, MainShell and the screens) on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * The rule composes nothing itself; the activity comes from ActivityScenario in launch().
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = Stand.start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Held so launch() can close the previous activity before starting another.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Every test starts from the same Launch state: intro already played, no notice, and alerts
     * stopped. The first-open test turns the intro back on.
     */
    @Before fun process() { Launch.played = true; Launch.notice = ""; Alerts.stop(app) }

    @After fun stop() { Alerts.stop(app); backend.stop() }

    /** Starts the activity as a new process would (Launch.signedIn is per process). */
    private fun launch(link: String? = null) {
        // Clearing signedIn makes the new activity act like a cold start, so only a kept session
        // can sign the user back in.
        scenario?.close(); Launch.signedIn = false
        val i = Intent(app, MainActivity::class.java)
        // A link arrives as ACTION_VIEW with that URI as data, as it would from another app.
        if (link != null) { i.action = Intent.ACTION_VIEW; i.data = Uri.parse(link) }
        scenario = ActivityScenario.launch(i)
    }

    /**
     * Waits longer than the screen tests because a full launch passes through several screens.
     */
    private fun seen(text: String) =
        rule.waitUntil(10000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        seen(text)
        // Takes the first match because a text such as Account can appear on more than one node;
        // onNodeWithText would fail on that.
        val node = rule.onAllNodesWithText(text).onFirst()
        // performScrollTo throws for nodes with no scrollable ancestor, such as the bottom tabs,
        // and that failure is ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextInput(text)

    /**
     * The Account tab label only exists once the main shell is showing.
     */
    private fun inShell() = seen("Account")

    /**
     * keep = true makes the session survive launch() resetting Launch.signedIn.
     */
    private fun signedInAsAda() = Stand.session().apply { keep = true }

    @Test
    fun firstOpenPlaysTheIntroThenOnboardingAndSignUpReachesTheShell() {
        Launch.played = false
        launch()
        seen("Tap to skip")
        // The intro sets Launch.played while it runs, and the test waits for that before skipping
        // onboarding.
        rule.waitUntil(10000) { Launch.played }
        click("Skip")
        click("New here? Create an account")
        type("Full name", "Chi Obi"); type("Email", "chi@example.com"); type("Password", "secret123")
        click("Create account")
        inShell()
        assertTrue(Launch.played)
        assertTrue(Session(app).signedIn())
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageAndTheRightOneSignsIn() {
        launch()
        click("Skip")
        type("Email", "ada@example.com"); type("Password", "wrong-one")
        click("Sign in")
        seen("Wrong email or password.")
        // Finds the password field by its Password semantics key and replaces its text instead of
        // appending to the wrong one.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)).performTextReplacement("secret123")
        click("Sign in")
        inShell()
    }

    @Test
    fun keepMeSignedInSurvivesARestartAndIsDroppedOtherwise() {
        launch()
        click("Skip")
        type("Email", "ada@example.com"); type("Password", "secret123")
        click("Keep me signed in")
        click("Sign in")
        inShell()
        // The relaunch reaches the shell without signing in, because Keep me signed in was ticked.
        launch()
        inShell()
        // With keep turned off, the next cold start must drop the session and show the welcome
        // screen.
        Session(app).keep = false
        launch()
        seen("Find your next home")
        assertFalse(Session(app).signedIn())
    }

    @Test
    fun theBiometricGateShowsWhenEnabledAndUsePasswordLeadsToSignIn() {
        // The shadow reports that biometrics can authenticate, and together with bio = true this
        // makes the app show the unlock gate.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        signedInAsAda().bio = true
        launch()
        seen("Unlock with your fingerprint or face")
        // The last of the Use password nodes is taken, since onNodeWithText fails when more than
        // one node matches.
        rule.onAllNodesWithText("Use password").onLast().performClick()
        seen("Forgot password?")
    }

    @Test
    fun aSessionEndedOnTheServerSendsTheUserBackToSignInWithTheNotice() {
        signedInAsAda()
        launch()
        inShell()
        // Ends every session on the server directly; the app only finds out on its next request,
        // which opening Account makes.
        Stand.session().call("POST", "/sessions/revoke-all", JSONObject())
        click("Account")
        seen("Your session has ended. Please sign in again.")
        seen("Forgot password?")
    }

    @Test
    fun theBottomTabsSwitch() {
        signedInAsAda()
        launch()
        inShell()
        click("Messages"); seen("New message")
        click("Account"); seen("Sign out")
        click("Home"); seen("Featured")
    }

    @Test
    fun aDeepLinkOpensThatListingAndTheCompareTrayOpensCompare() {
        signedInAsAda()
        // The app starts on the listing named by the link's slug instead of the home screen.
        launch("https://brickvale.example/property/cosy-studio-near-yaba-tech")
        seen("Cosy Studio near Yaba Tech")
        click("Add to compare")
        seen("Remove from compare")
        // onNewIntent is protected, so it is called through reflection to deliver a second link to
        // the running activity.
        scenario!!.onActivity {
            ReflectionHelpers.callInstanceMethod<Unit>(it, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse("https://brickvale.example/property/5"))))
        }
        seen("2 Bedroom Flat in Wuse 2")
        click("Add to compare")
        seen("Remove from compare")
        // Back leaves the listing for the shell, where the compare tray shows how many listings
        // are held.
        rule.onAllNodesWithContentDescription("Back").onFirst().performClick()
        click("Compare (2)")
        // Two Remove buttons, one for each compared listing, show that both links went into the
        // compare set.
        rule.waitUntil(10000) { rule.onAllNodesWithText("Remove").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun theOfflineBannerShowsThePendingCountAsSoonAsAFavouriteIsQueued() {
        signedInAsAda()
        launch()
        seen("Featured")
        rule.waitUntil(10000) { rule.onAllNodesWithContentDescription("Favourite").fetchSemanticsNodes().isNotEmpty() }
        // From here every request fails, so the favourite tap is queued and the offline banner
        // counts it.
        Api.site = Stand.DOWN
        rule.onAllNodesWithContentDescription("Favourite").onFirst().performClick()
        seen("1 change(s) will send when you are back online.")
    }

    @Test
    fun signOutClearsTheDraftsAndStopsTheAlerts() {
        signedInAsAda()
        // One local draft is saved, so sign-out has something to clear.
        Drafts.save(app, Draft(java.util.UUID.randomUUID().toString(), JSONObject().put("title", "Mine"), mutableListOf(), "draft", 0, 0, "", 0L))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        launch()
        inShell()
        // Alerts.check must post at least one notification, so that the empty list at the end
        // shows sign-out removed it.
        Alerts.check(app)
        assertTrue(nm.allNotifications.isNotEmpty())
        click("Account")
        click("Sign out")
        seen("Sign out of Gallania?")
        // The last Sign out node is the confirmation dialog's button; the first is the Account
        // screen's button behind it.
        rule.onAllNodesWithText("Sign out").onLast().performClick()
        seen("Forgot password?")
        assertEquals(0, Drafts.all(app).size)
        assertFalse(Session(app).signedIn())
        assertTrue(nm.allNotifications.isEmpty())
    }

    /**
     * Depth-first search of the view tree, returning the first WebView found or null.
     */
    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun aWebPageLoadsTheWebLoginUrlWithTheToken() {
        signedInAsAda()
        launch()
        inShell()
        rule.onAllNodesWithContentDescription("Notifications").onFirst().performClick()
        click("Save on rent")
        var web: WebView? = null
        // Polls from the activity thread until the WebView exists and has started a load.
        rule.waitUntil(10000) {
            scenario!!.onActivity { web = webView(it.window.decorView) }
            web?.let { shadowOf(it).lastLoadedUrl } != null
        }
        // The target page travels URL-encoded in next: %2Faccount%2Frent-savings decodes to
        // /account/rent-savings.
        assertEquals(Api.site + "/api/mobile/v1/web-login?next=%2Faccount%2Frent-savings", shadowOf(web!!).lastLoadedUrl)
        // The token is sent in an Authorization header with a Bearer prefix, not in the URL.
        assertTrue(shadowOf(web!!).lastAdditionalHttpHeaders["Authorization"]!!.startsWith("Bearer "))
    }
}
