/*
 * Composes the shell's standalone components one at a time in a ComponentActivity and drives them
 * with clicks and the test clock, counting callback calls. Tests that need the server start the
 * local backend and keep it in backend, so the after hook can stop it. Alerts are read through the
 * shadow notification manager, and the web page through the shadow of the WebView it adds.
 */
package com.gallania.app

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.gallania.stubs.Backend
import com.gallania.stubs.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The shell's pieces that stand alone: bottom bar, onboarding, biometric gate, alerts, web page, intro, trays. */
@RunWith(RobolectricTestRunner::class)
class ShellPartsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Null unless a test starts a server, so stop only acts for those tests.
     */
    private var backend: Backend? = null

    @After fun stop() { backend?.stop() }

    /**
     * Messages is tab 3 and Account is tab 4. The unread count appears as a state description, and
     * selection follows because the lambda writes tab back.
     */
    @Test
    fun bottomBarSwitchesTabsAndShowsUnreadOnMessages() {
        var picked = -1
        rule.setContent { LsTheme { var tab by remember { mutableIntStateOf(0) }; LsBottomBar(tab, 4) { tab = it; picked = it } } }
        rule.onNode(hasText("Messages") and hasStateDescription("4 unread")).assertExists()
        rule.onNodeWithText("Messages").performClick()
        assertEquals(3, picked)
        rule.onNodeWithText("Messages").assertIsSelected()
        rule.onNodeWithText("Account").performClick()
        assertEquals(4, picked)
    }

    /**
     * Two Next clicks step through the pages without calling done; only Get started calls it, and
     * only once.
     */
    @Test
    fun onboardingStepsEndInGetStarted() {
        var done = 0
        rule.setContent { LsTheme { Onboarding { done++ } } }
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("Next").performClick()
        assertEquals(0, done)
        rule.onNodeWithText("Get started").performClick()
        assertEquals(1, done)
    }

    @Test
    fun biometricGateUsePasswordCallsOnUsePassword() {
        var unlocked = 0
        var password = 0
        rule.setContent { LsTheme { BiometricGate({ unlocked++ }, { password++ }) } }
        rule.onNodeWithText("Use password").performClick()
        // Only the password callback runs: unlocked stays 0 and password becomes 1.
        assertEquals(0 to 1, unlocked to password)
    }

    /**
     * check posts one notification per unread notice. A second check after one notice is added
     * posts only that one, four in all, and stop cancels them all.
     */
    @Test
    fun alertsPostEachNewUnreadNoticeOnceAndStopClearsThem() {
        val b = Stand.start().also { backend = it }
        Stand.session()
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        fun titles() = nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        Alerts.check(ctx)
        assertEquals(setOf("New message from Bayo Lawal", "New enquiry about Mini Flat in Surulere", "New messages"), titles().toSet())
        // Adds notice 99 while holding the store's lock, since the server reads the store while it
        // handles requests.
        synchronized(b.store) { b.store.notifications += Store.Notification(99, 1, "news", "Fresh notice", "", "", false, "2025-07-01 00:00:00") }
        Alerts.check(ctx)
        assertEquals(4, titles().size)
        assertTrue("Fresh notice" in titles())
        Alerts.stop(ctx)
        assertEquals(0, nm.allNotifications.size)
    }

    /**
     * The first fetch fails against the dead address and offers Try again. After the real URL is
     * restored, a retry loads web-login with the next path URL-encoded and a Bearer header. The
     * test proves that header's token works by calling /me with it.
     */
    @Test
    fun webPageLoadsTheWebLoginOnTheSiteWithABearerTokenAfterAFailedFetchIsRetried() {
        backend = Stand.start()
        val session = Stand.session()
        Api.site = Stand.DOWN
        rule.setContent { LsTheme { WebPage(session, "/account/profile") } }
        rule.waitUntil(5000) { rule.onAllNodesWithText("Try again").fetchSemanticsNodes().isNotEmpty() }
        Api.site = backend!!.url
        rule.onNodeWithText("Try again").performClick()
        rule.waitUntil(5000) { webView(rule.activity.window.decorView) != null }
        val web = shadowOf(webView(rule.activity.window.decorView))
        assertEquals(Api.site + "/api/mobile/v1/web-login?next=%2Faccount%2Fprofile", web.lastLoadedUrl)
        val token = web.lastAdditionalHttpHeaders["Authorization"]!!.removePrefix("Bearer ")
        assertEquals("ada@example.com", Api.send("GET", Api.site + Api.PREFIX + "/me", null, token).getJSONObject("user").getString("email"))
    }

    /**
     * Searches the view tree depth-first and returns the first WebView found, or null.
     */
    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /**
     * Advances the compose clock 4 s without the film starting, and expects the finish callback
     * exactly once.
     */
    @Test
    fun introFilmThatNeverStartsEndsByItself() {
        var finished = 0
        rule.setContent { LsTheme { IntroFilm { finished++ } } }
        rule.mainClock.advanceTimeBy(4000)
        rule.waitForIdle()
        assertEquals(1, finished)
    }

    /**
     * The banner's text includes the pending count, and Compare and ✕ each call their lambda once.
     */
    @Test
    fun offlineBannerCountsPendingAndCompareBarOpensAndClears() {
        var opened = 0
        var cleared = 0
        rule.setContent { LsTheme { Column { OfflineBanner(pending = 2); CompareBar(2, { opened++ }, { cleared++ }) } } }
        rule.onNodeWithText("2 change(s) will send when you are back online.", substring = true).assertExists()
        rule.onNodeWithText("Compare (2)").performClick()
        rule.onNodeWithText("✕").performClick()
        assertEquals(1 to 1, opened to cleared)
    }
}
