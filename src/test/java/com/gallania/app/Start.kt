/*
 * Runs the whole app to look at it rather than to check it. It starts the local backend and map
 * servers, signs in a user given in system properties if there is one, and launches MainActivity,
 * with a VIEW intent when a link is given. It lets the app run for the requested seconds, prints
 * each text and non-empty field on screen, saves a PNG of the window, and stops both servers.
 */
package com.gallania.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.gallania.stubs.MapServers
import java.io.File
import java.io.FileOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not one of the tests): the backend stand-in, then MainActivity under Robolectric with
 * what the command line gives (-Dlink, -Duser, -Dpassword, -Dwait; see the README). Prints the text
 * on the screen and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {
    /**
     * An empty rule: ActivityScenario launches the activity, and the rule only drives the clock
     * and reads semantics.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val backend = Stand.start()
        val maps = MapServers().start()
        MapServices.tiles = maps.tiles; MapServices.imagery = maps.imagery
        MapServices.geocoder = maps.geocoder; MapServices.routing = maps.routing
        val app = RuntimeEnvironment.getApplication()
        // Signs in only when -Duser is set; the password defaults to empty.
        System.getProperty("user")?.let { Session(app).apply { signIn(it, System.getProperty("password", "")); keep = true } }
        val intent = Intent(app, MainActivity::class.java)
        // A link turns the intent into ACTION_VIEW with that URI as its data.
        System.getProperty("link")?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        ActivityScenario.launch<MainActivity>(intent).use { sc ->
            val until = System.currentTimeMillis() + 1000L * System.getProperty("wait", "8").toInt()
            // Each pass advances the compose clock 100 ms and sleeps 50 ms of real time.
            // Animations therefore run about twice as fast as real time, and the default of 8
            // gives 8 s of real time.
            while (System.currentTimeMillis() < until) { rule.mainClock.advanceTimeBy(100); Thread.sleep(50) }
            rule.waitForIdle()
            println("=== screen text ===")
            // Walks the unmerged tree so that text inside merged children is printed too; field
            // contents print in brackets.
            for (n in rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) println("[${it.text}]") }
            }
            sc.onActivity { a ->
                val root = a.window.decorView
                // Draws the decor view into an ARGB bitmap of its size and writes it as a PNG at
                // target/start.png, relative to the working directory.
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                val out = File("target/start.png")
                FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("=== screenshot: ${out.absolutePath} ===")
            }
        }
        maps.stop(); backend.stop()
    }
}
