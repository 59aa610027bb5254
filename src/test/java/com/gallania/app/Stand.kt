package com.gallania.app

import com.gallania.stubs.Backend
import org.robolectric.RuntimeEnvironment

/** Test helper: a fresh backend stand-in for a test, with the app's site setting pointed at it. */
object Stand {
    /** An address nothing listens on: calls to it fail with a connection error, as when offline. */
    const val DOWN = "http://127.0.0.1:9"

    fun start(): Backend = Backend().start().also { Api.site = it.url }

    /** A session signed in as the seed's first user. */
    fun session(): Session =
        Session(RuntimeEnvironment.getApplication()).apply { signIn("ada@example.com", "secret123") }
}
