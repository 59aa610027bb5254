/*
 * Exercises the property map screen under Robolectric, with every map endpoint pointed at local
 * servers that start before each test and stop after it. A test may first grant fine location and
 * fake a last known GPS fix. It then composes the screen for a target and waits for text to
 * appear, because geocoding and routing answer asynchronously. Assertions read on-screen text, the
 * activities the screen starts, and the tiles the map's web client serves from the device once an
 * area is saved.
 */
package com.gallania.app

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.gallania.stubs.MapServers
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan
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
import org.robolectric.annotation.Config

/** A phone-sized screen, so the map keeps its share above the directions sheet. */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Set in setUp and stopped in tearDown, so each test has its own servers.
     */
    private lateinit var maps: MapServers
    /**
     * A getter, so each read returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Listing 1 in Lekki Phase 1; the phone is at listing 3 in Yaba, 13.1 km away in a straight line. */
    private val lekki = MapTarget("Lekki flat", "12 Admiralty Way, Lekki Phase 1", "Lekki Phase 1", "", 6.4474, 3.4722)

    /**
     * Must run before open: the screen reads whatever endpoints MapServices holds at that moment.
     */
    @Before fun setUp() {
        maps = MapServers().start()
        MapServices.tiles = maps.tiles; MapServices.imagery = maps.imagery
        MapServices.geocoder = maps.geocoder; MapServices.routing = maps.routing
    }

    @After fun tearDown() = maps.stop()

    /**
     * Grants fine location and sets a GPS last known fix, stamped with the current time, so the
     * screen has a position to route from.
     */
    private fun phoneInYaba() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 6.5095; longitude = 3.3711; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    /**
     * auto goes straight to MapScreen; tests that type a start or act only on the pin pass false.
     */
    private fun open(target: MapTarget = lekki, auto: Boolean = true) =
        rule.setContent { LsTheme { MapScreen(target, auto, onBack = {}) } }

    /**
     * Polls the semantics tree for any node containing the text as a substring, and fails after ms
     * milliseconds (5 s by default).
     */
    private fun waitFor(text: String, ms: Long = 5000) =
        rule.waitUntil(ms) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls before clicking, so buttons inside the directions sheet below the map can be reached
     * on the phone-sized screen.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * From the fix to the pin, the summary shows the travel time and the 13.1 km distance, and the
     * expanded list runs from the start step to the arrival step.
     */
    @Test fun routeFromCurrentPositionShowsDistanceTimeAndSteps() {
        phoneInYaba()
        open()
        waitFor("20 min  (13.1 km)")
        rule.onNodeWithText("via straight line · from Your location").assertExists()
        tap("Show turn-by-turn directions (2 steps)")
        rule.onNodeWithText("Start your journey  ·  13.1 km").assertExists()
        rule.onNodeWithText("You have arrived at the property").assertExists()
    }

    /**
     * Switching to Walk re-routes with the same distance and a longer time.
     */
    @Test fun travelModeChangesTheRoute() {
        phoneInYaba()
        open()
        waitFor("20 min  (13.1 km)")
        rule.onNodeWithText("Walk").performClick()
        waitFor("2 h 38 min  (13.1 km)")
    }

    /**
     * The first successful route is kept. After routing is pointed at the dead address, asking
     * again shows that same route, labelled as saved offline.
     */
    @Test fun savedRouteIsShownWhenRoutingIsDown() {
        phoneInYaba()
        open()
        waitFor("20 min  (13.1 km)")
        MapServices.routing = Stand.DOWN
        tap("Change starting point")
        tap("Use my location")
        waitFor("Saved route (offline) · via straight line · from Your location")
        rule.onNodeWithText("20 min  (13.1 km)").assertExists()
    }

    /**
     * With auto off, a typed address goes to the geocoder. A name it cannot resolve shows an
     * error, and replacing the text queries again and routes from the resolved place.
     */
    @Test fun typedStartAddressIsGeocodedAndUnknownOneShowsError() {
        open(auto = false)
        rule.onNode(hasSetTextAction()).performTextInput("Atlantis")
        waitFor("No starting place found.")
        rule.onNode(hasSetTextAction()).performTextReplacement("Yaba")
        waitFor("from Yaba, Lagos")
        rule.onNodeWithText("20 min  (13.1 km)").assertExists()
    }

    /**
     * With no coordinates, the pin is geocoded from the address and shown to five decimals, so
     * 6.4474 appears as 6.44740.
     */
    @Test fun pinIsFoundFromTheAddress() {
        open(MapTarget("Lekki flat", "12 Admiralty Way, Lekki Phase 1", "", "", null, null), auto = false)
        waitFor("Approximate, found from the address")
        rule.onNodeWithText("6.44740, 3.47220").assertExists()
    }

    /**
     * When geocoding finds nothing, the fallback starts a geo intent at 0,0 with the URI-encoded
     * address as the query, spaces becoming %20.
     */
    @Test fun unknownAddressOffersSearchInMaps() {
        open(MapTarget("Nowhere", "1 Nowhere Street", "", "", null, null), auto = false)
        waitFor("We could not find this property on the map.")
        rule.onNodeWithText("Search in Maps").performClick()
        assertEquals("geo:0,0?q=1%20Nowhere%20Street", shadowOf(app).nextStartedActivity.dataString)
    }

    /**
     * Saving the area fetches tiles from the servers, hence the 120 s wait.
     */
    @Test fun savedAreaTilesAreServedFromTheDevice() {
        open(auto = false)
        tap("Save this area for offline use")
        waitFor("Saved for offline use.", 120_000)
        // Stops the servers, so any tile returned below must come from the device.
        maps.stop()
        // The zoom-13 tiles around the pin, now with the tile servers gone.
        val n = 1 shl 13
        // Web Mercator tile index: x = (3.4722 + 180) / 360 × 8192 ≈ 4175.01, which truncates to
        // 4175.
        val x = ((lekki.lng!! + 180) / 360 * n).toInt()
        val r = Math.toRadians(lekki.lat!!)
        // y = (1 − ln(tan φ + sec φ) / π) / 2 × 8192. For 6.4474° this is about 3948.98, which
        // truncates to 3948.
        val y = ((1 - ln(tan(r) + 1 / cos(r)) / PI) / 2 * n).toInt()
        val client = LeafletWebViewClient({}, app)
        // The street tile uses the z/x/y path and is expected back as a non-empty PNG.
        val street = client.shouldInterceptRequest(WebView(app), get("${MapServices.tiles}/13/$x/$y.png"))!!
        assertEquals("image/png", street.mimeType)
        assertTrue(street.data.readBytes().isNotEmpty())
        // The imagery path orders the indices z/y/x, so y and x swap places here; this tile is
        // expected as JPEG.
        val sat = client.shouldInterceptRequest(WebView(app), get("${MapServices.imagery}/ArcGIS/rest/services/World_Imagery/MapServer/tile/13/$y/$x"))!!
        assertEquals("image/jpeg", sat.mimeType)
    }

    /**
     * The geo URI carries the pin twice, as the centre and as the query, with the URI-encoded
     * title as the label. The navigation intent is tied to the maps app's package and uses driving
     * mode.
     */
    @Test fun openInMapsAndTurnByTurnStartTheirIntents() {
        open(auto = false)
        tap("Open in Google Maps")
        assertEquals("geo:6.4474,3.4722?q=6.4474,3.4722(Lekki%20flat)", shadowOf(app).nextStartedActivity.dataString)
        tap("Start Navigation")
        val nav = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, nav.action)
        assertEquals("google.navigation:q=6.4474,3.4722&mode=d", nav.dataString)
        assertEquals("com.google.android.apps.maps", nav.`package`)
    }

    /**
     * No permission is granted here, so opening with auto on asks with the rationale, and
     * declining points the user to typing an address.
     */
    @Test fun deniedLocationShowsTheRationale() {
        open()
        rule.onNodeWithText("Use your location?").assertExists()
        rule.onNodeWithText("Your location is used to show directions to this property.").assertExists()
        rule.onNodeWithText("Not now").performClick()
        rule.onNodeWithText("No problem. You can type a starting address below instead.").assertExists()
    }

    /**
     * A minimal GET request with no headers, built for shouldInterceptRequest, which these tests
     * feed only a URL.
     */
    private fun get(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
