/*
 * Shows an editable profile form: the current user is fetched once, its name, phone, city and
 * email are copied into local state, and the form appears when loading ends. Edits only change
 * that local state until Save sends name, phone and city through the repo. Email is shown
 * read-only and is never sent. The result of a load or save shows as a message above the button,
 * and other account settings are handed to openWeb with a title and path.
 */
package com.gallania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(repo: Repo, onBack: () -> Unit, openWeb: (String, String) -> Unit) {
    StatusBar(false)
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Starts true so Loadable shows its loading state until the first fetch finishes, whichever
    // way it ends.
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    // Picks the message colour: primary only after a save succeeds, danger otherwise, so load
    // errors also show as danger.
    var ok by remember { mutableStateOf(false) }

    // Load the profile once when the screen is first shown.
    LaunchedEffect(Unit) {
        online { repo.me() }.onSuccess { u ->
            name = u.str("name"); phone = u.str("phone"); city = u.str("city"); email = u.str("email")
        }.onFailure { msg = it.friendly() }
        // Runs after success or failure, so a failed load still reveals the form, with empty
        // fields and the error text in msg.
        loading = false
    }

    Column(Modifier.fillMaxSize().background(Brand.bg)) {
        TopBar("My Profile", onBack)
        Loadable(loading, "", onRetry = {}) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Full name", fontWeight = FontWeight.SemiBold)
                LsField(name, { name = it }, "Your name")
                Text("Email", fontWeight = FontWeight.SemiBold)
                Text(email, color = Brand.muted)
                Text("Phone", fontWeight = FontWeight.SemiBold)
                LsField(phone, { phone = it }, "+234…", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                Text("City", fontWeight = FontWeight.SemiBold)
                LsField(city, { city = it }, "Where you are based")
                if (msg.isNotEmpty()) Text(msg, color = if (ok) Brand.primary else Brand.danger, fontSize = 13.sp)
                // Disabled while saving, so a second tap cannot start a parallel save before the
                // first one clears the flag.
                PrimaryButton("Save changes", {
                    // Clearing msg hides the last result while the new request runs.
                    saving = true; msg = ""
                    // The coroutine belongs to the composition's scope and is cancelled if the
                    // screen leaves composition.
                    scope.launch {
                        online { repo.saveProfile(name, phone, city) }
                            .onSuccess { ok = true; msg = "Saved." }
                            .onFailure { ok = false; msg = it.friendly() }
                        saving = false
                    }
                }, enabled = !saving, loading = saving, modifier = Modifier.fillMaxWidth())
                OutlineButton("Photo, verification and more", { openWeb("Account settings", "/account/profile") }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
