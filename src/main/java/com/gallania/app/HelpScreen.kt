/*
 * Renders a scrollable help screen with a button to the AI assistant, an accordion of four fixed
 * FAQ entries, an email action and a help-centre link. The support address starts as a built-in
 * default and may be replaced once by a value from the remote config. All navigation goes through
 * the callbacks passed in.
 */
package com.gallania.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
/** Help & Support: FAQs, contact actions, AI assistant, and a support email loaded from the remote config. */
fun HelpScreen(repo: Repo, onBack: () -> Unit, openWeb: (String, String) -> Unit, openAi: () -> Unit) {
    StatusBar(false)
    val context = LocalContext.current
    // The state holder itself is kept because the email button passes the holder, not a copied
    // string, so a config value that arrives later still reaches it.
    val help = remember { mutableStateOf("support@rentals.example") }
    // Reads and writes through this delegate change the same state as help, so the text below
    // recomposes when the address arrives.
    var email by help
    // Keyed on Unit, this runs once when the screen enters composition, not on every
    // recomposition. Only a successful result with a non-empty support_email replaces the default;
    // a failure or an empty value leaves it as it is.
    LaunchedEffect(Unit) { online { repo.config() }.onSuccess { c -> str(c, "support_email").takeIf { it.isNotEmpty() }?.let { email = it } } }
    val faqs = listOf(
        "How do I contact an owner?" to "Open a property and tap Contact Agent. Your message appears under Messages.",
        "How do I list a property?" to "Tap List in the bottom bar and follow the steps. Photos can come from your camera or gallery.",
        "Why is a property marked Verified?" to "Verified properties have had the owner or agent checked by our team.",
        "How do I reset my password?" to "On the sign in screen tap Forgot password and follow the email link.",
    )
    // Index of the expanded FAQ entry, -1 when all are collapsed
    var open by remember { mutableStateOf(-1) }
    Column(Modifier.fillMaxSize().background(Brand.bg)) {
        TopBar("Help & Support", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PrimaryButton("Ask the AI assistant", openAi, Modifier.fillMaxWidth())
            faqs.forEachIndexed { i, (q, a) ->
                Surface(shape = RoundedCornerShape(14.dp), color = Color.White, shadowElevation = 1.dp, modifier = Modifier.fillMaxWidth().clickable { open = if (open == i) -1 else i }) {
                    Column(Modifier.padding(16.dp)) {
                        Text(q, fontWeight = FontWeight.SemiBold)
                        if (open == i) Text(a, color = Brand.muted, modifier = Modifier.padding(top = 6.dp))
                    }
                }
            }
            PrimaryButton("Email support", { sendSupportEmail(context, help) }, Modifier.fillMaxWidth())
            Text(email, color = Brand.muted, fontSize = 13.sp)
            // The first argument is the page title and the second is the path to open.
            OutlineButton("Help centre", { openWeb("Help centre", "/help") }, Modifier.fillMaxWidth())
        }
    }
}
