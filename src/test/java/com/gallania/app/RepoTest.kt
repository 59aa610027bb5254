/*
 * Exercises the repository, the session and the draft queue against a local test backend, started
 * fresh and signed in for each test. Tests point Api.site at an address with no listener to force
 * offline behaviour, then restore it to resume. They cover cached reads, queued writes flushed in
 * order, draft sync with photo upload and failure states, a refused sign-in, and token refresh and
 * revocation.
 */
package com.gallania.app

import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Repo, Session and Drafts against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RepoTest {
    /**
     * Order matters: the backend starts and sets Api.site before the session signs in and the repo
     * is built on that session.
     */
    private val backend = Stand.start()
    private val session = Stand.session()
    private val repo = Repo(session)
    private val ctx = RuntimeEnvironment.getApplication()

    @After fun stop() = backend.stop()

    @Test
    fun cachedReadIsServedWhenTheBackendIsDown() {
        // This first online read fills the cache that the offline read is compared against.
        val live = repo.home()
        assertFalse(repo.offline)
        Api.site = Stand.DOWN
        assertEquals(live.toString(), repo.home().toString())
        assertTrue(repo.offline)
    }

    @Test
    fun offlineWritesAreQueuedAndFlushedInOrder() {
        // Kept so the real address can be restored after going offline.
        val site = Api.site
        val conv = repo.conversations().first().id
        val before = repo.saved().map { it.id }
        // Picks a listing that is not saved yet, so toggling it saves it and returns true.
        val id = repo.listings("", "", "", "", "", 1).first.first { it.id !in before }.id
        Api.site = Stand.DOWN
        assertTrue(repo.toggleSave(id))
        repo.send(conv, "Queued while offline")
        // Both the save and the message were queued while the backend was down.
        assertEquals(2, session.pending())
        // Flushing while down must throw an IOException and leave both writes in the queue.
        try { session.flush(); fail() } catch (e: java.io.IOException) {}
        assertEquals(2, session.pending())
        Api.site = site
        session.flush()
        assertEquals(0, session.pending())
        // Once flushed online, the save is on the server and the message is the last one in the
        // chat.
        assertTrue(id in repo.saved().map { it.id })
        assertEquals("Queued while offline", repo.chat(conv).msgs.last().body)
    }

    /**
     * Builds a queued draft with a random id and stores it on the device before returning it.
     */
    private fun draft(fields: JSONObject, photos: List<String> = emptyList()) =
        Draft(java.util.UUID.randomUUID().toString(), fields, photos.toMutableList(), "queued", 0, 0, "", 0L)
            .also { Drafts.save(ctx, it) }

    @Test
    fun syncCreatesTheListingAndUploadsItsPhotos() {
        // A 64-byte photo in app storage, which the upload is expected to delete.
        val photo = File(ctx.filesDir, "p.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val d = draft(JSONObject().put("title", "Garden flat").put("city", "Lagos").put("price", 500000), listOf(photo.path))
        // sync returns the number of drafts sent, 1 here.
        assertEquals(1, Drafts.sync(ctx, session))
        val sent = Drafts.get(ctx, d.id)!!
        assertEquals("sent", sent.state)
        assertFalse(photo.exists())
        // The new listing is found among the pending ones by the server id the draft recorded.
        val item = repo.studio("pending").getJSONArray("items").objects().first { it.optInt("id") == sent.serverId }
        assertEquals("Garden flat", item.optString("title"))
        assertEquals(1, item.optInt("photos"))
    }

    @Test
    fun rejectedDraftFailsWithTheServersMessageWhileAServerErrorRequeuesIt() {
        // With no title the server refuses the draft, so it fails with the server's own message
        // rather than the generic one.
        val bad = draft(JSONObject().put("city", "Lagos"))
        Drafts.sync(ctx, session)
        val failed = Drafts.get(ctx, bad.id)!!
        assertEquals("failed", failed.state)
        assertTrue(failed.note.isNotEmpty() && !failed.note.startsWith("The server could not"))

        val ok = draft(JSONObject().put("title", "Shop"))
        // An injected 503 on listing creation leaves the draft queued and the sync count at 0; the
        // test expects the next sync to send it.
        backend.fault("POST", "/api/mobile/v1/listings", 503)
        assertEquals(0, Drafts.sync(ctx, session))
        assertEquals("queued", Drafts.get(ctx, ok.id)!!.state)
        assertEquals(1, Drafts.sync(ctx, session))
    }

    @Test
    fun wrongPasswordIsRefusedWithTheServersMessage() {
        // Cleared first, so the session starts signed out.
        val s = Session(ctx).apply { clear() }
        try { s.signIn("ada@example.com", "wrong"); fail() } catch (e: ApiError) {
            assertEquals(401, e.status)
            assertEquals("Wrong email or password.", e.message)
        }
        assertFalse(s.signedIn())
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceAndARevokedSessionEnds() {
        // With access tokens expired, me() still succeeds, so the session refreshes once. After
        // revokeAll the refresh fails as well, me() throws 401 and the session ends.
        backend.expireAccessTokens()
        assertTrue(repo.me().optString("name").isNotEmpty())
        repo.revokeAll()
        try { repo.me(); fail() } catch (e: ApiError) { assertEquals(401, e.status) }
        assertFalse(session.signedIn())
    }
}
