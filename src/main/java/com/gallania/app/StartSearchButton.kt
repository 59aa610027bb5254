/*
 * Geocodes the typed start address when tapped and, if it finds a match, sets it as the route
 * origin and its label; otherwise it posts a notice. The locating flag is true while the lookup
 * runs.
 */
package com.gallania.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "Start" button: looks up the typed address and uses it as the route origin.
 */
@Composable
internal fun StartSearchButton(
  scope: CoroutineScope,
  startText: MutableState<String>,
  notice: MutableState<String>,
  locating: MutableState<Boolean>,
  origin: MutableState<Pair<Double, Double>?>,
  originLabel: MutableState<String>,
) {
  TextButton(
    onClick = remember(scope) {
      onClick@{
        val address = startText.value.trim()
        // Trimmed input shorter than three characters is rejected without any network call.
        if (address.length < 3) { notice.value = "Type a street, area or city to start from."; return@onClick }
        notice.value = ""
        locating.value = true
        scope.launch {
          val found = online { geocode(address) }
          // Locating is cleared before the result is checked, so the busy state ends on every
          // outcome.
          locating.value = false
          val ll = found.getOrNull()
          if (ll != null) {
            origin.value = ll
            originLabel.value = address
          } else {
            // A failed Result means the online lookup itself failed, while a successful null
            // result means no match was found.
            notice.value = if (found.isFailure) {
              "The address search needs an internet connection."
            } else "That address was not found. Try adding the city."
          }
        }
      }
    },
  ) { StartButtonLabel() }
}

/** The label of the "Start" button. */
@Composable
internal fun StartButtonLabel() {
  Text("Start")
}
