package com.gallania.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {

  // The /property/... path from an incoming link, waiting for the UI to open it.
  private val pendingLink: MutableState<String?> = mutableStateOf<String?>(null)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    val session = Session(this)
    // The launching intent may carry a property link; a recreated activity has read it already.
    if (savedInstanceState == null) pendingLink.value = linkPath(intent)
    setContent {
      LsTheme { App(session, pendingLink) }
    }
  }

  // Existing activity receiving a new link intent.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Keeps getIntent() pointing at the newest intent for later reads.
    setIntent(intent)
    // Non-property links leave any pending path untouched.
    linkPath(intent)?.let { pendingLink.value = it }
  }

  /**
   * Only paths beginning "/property/" are kept; anything else gives null.
   */
  private fun linkPath(i: Intent?): String? =
    i?.data?.path?.takeIf { it.startsWith("/property/") }
}
