/*
 * Tests the listing editor composed alone, on a form loaded through Repo. fill() and pickPhoto()
 * drive the form like a user would: pickPhoto answers the photo picker through the activity's
 * shadow and waits for the photo counter. The saved drafts are read back with Drafts.all, and for
 * a submit, the listing created in backend.store is checked too. done counts the editor's
 * completion callback, so tests can see whether the editor finished.
 */
package com.gallania.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The listing editor composed alone on the stand-in's listing form. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h3000dp") // the whole form on screen
@OptIn(ExperimentalTestApi::class)
class ListingEditorTest {
    // Coroutines resume on the test thread after their network calls, as on the app's main thread.
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    /**
     * A new backend for each test instance, stopped in stop().
     */
    private val backend = Stand.start()
    /**
     * Shared by the Repo that loads the form and by the editor itself.
     */
    private val session = Stand.session()
    /**
     * Goes up once each time the editor calls its completion lambda; it stays 0 when a submit is
     * refused.
     */
    private var done = 0

    @After fun stop() = backend.stop()

    private fun show() {
        // The form is loaded before composing, so the editor starts with the choices the backend
        // offers.
        val form = Repo(session).listingForm()
        // rule.activity is passed in so the editor can launch the photo picker from it and save
        // drafts with it.
        rule.setContent { LsTheme { ListingEditor(session, form, null, rule.activity) { done++ } } }
    }

    /**
     * Fields are found by their label text, so each label must appear exactly once on the screen.
     */
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextInput(text)
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /** Fills the form; [description] decides whether it is complete. */
    private fun fill(description: String) {
        type("Title", "Sunny two bed")
        type("Description", description)
        type("Price", "750000")
        type("City", "Lagos")
        // House, rent and Gym are option labels that must be on screen; the tall screen
        // configuration keeps the whole form visible.
        tap("House")
        tap("rent")
        tap("Gym")
    }

    /** Picks a small JPEG through the photo picker. */
    private fun pickPhoto() {
        // A real 8 by 8 JPEG written with ImageIO, so the editor can read the picked file.
        val jpeg = File(rule.activity.cacheDir, "pick.jpg").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        tap("Add photos")
        val activity = shadowOf(rule.activity)
        // Answers the picker intent started by Add photos with RESULT_OK and the file's URI, as
        // the system picker would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg)))
        // The counter moves to 1 of 20 only once the editor has taken in the photo.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Photos (1/20)").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aNewPropertyIsSavedAsADraftWithItsChoicesAndPhoto() {
        show()
        // A short description is enough for a draft; only Submit checks its length.
        fill("Short")
        pickPhoto()
        tap("Save draft")
        val d = Drafts.all(rule.activity).single()
        // The draft keeps the typed and tapped values in its fields JSON under the form's keys,
        // and its state is draft.
        assertEquals(listOf("Sunny two bed", "House", "rent", "Lagos", "draft"), listOf(d.title, d.fields.optString("type"), d.fields.optString("listing_type"), d.fields.optString("city"), d.state))
        // The typed price 750000 is stored as a number, not as text.
        assertEquals(750000L, d.fields.optLong("price"))
        assertEquals("Gym", d.fields.getJSONArray("amenities").getString(0))
        // The draft's photo entry is a path to a file that exists on disk.
        assertTrue(File(d.photos.single()).exists())
        // Saving a draft ends the editor, so done goes up by one.
        assertEquals(1, done)
    }

    @Test
    fun submitIsRefusedWhileTheDescriptionIsUnder30Characters() {
        show()
        fill("Short")
        pickPhoto()
        // Short has 5 characters, under the 30 that Submit requires, so the editor shows a toast
        // instead of saving anything.
        tap("Submit")
        assertEquals("Before sending, add a description of 30 characters or more.", ShadowToast.getTextOfLatestToast())
        assertTrue(Drafts.all(rule.activity).isEmpty())
        assertEquals(0, done)
    }

    @Test
    fun submitQueuesTheDraftAndTheSyncCreatesTheListingWithItsPhoto() {
        show()
        // This description has 53 characters, so it passes the 30-character check.
        fill("A bright two bedroom flat with a balcony and parking.")
        pickPhoto()
        tap("Submit")
        // done reaches 1 only after the queued draft has synced.
        rule.waitUntil(5000) { done == 1 }
        // After a sync the single draft stays stored, but with its state set to sent.
        assertEquals("sent", Drafts.all(rule.activity).single().state)
        val l = synchronized(backend.store) { backend.store.listings.first { it.title == "Sunny two bed" } }
        // The created listing keeps the chosen type and market and exactly one uploaded photo.
        assertEquals(listOf("House", "rent", 1), listOf(l.type, l.market, l.photos.size))
    }
}
