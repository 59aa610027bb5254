/*
 * Holds mutable app-wide launch state: played and signed-in flags and notice text.
 */
package com.gallania.app

object Launch {
    var played = false
    var signedIn = false
    var notice = ""
}
