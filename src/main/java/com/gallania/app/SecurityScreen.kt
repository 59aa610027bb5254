/*
 * Builds the Security & Privacy screen. SecurityScreen keeps the session list, loading flag, error
 * text and sign-out dialog flag as remembered state. It loads sessions once on entry and again on
 * retry, then passes the list and callbacks to SecurityContent, which draws the device cards and
 * action rows. Signing out of this device goes through a confirmation dialog first. Signing out of
 * all devices calls the repository at once and reports any failure through the shared error state.
 */
package com.gallania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

// State accessors for the profile screen.
private fun profileScreenLambda64(state: MutableState<Boolean>): Boolean = state.value
/**
 * Each helper from here down only reads the passed state's value or assigns z to it, and none
 * keeps state of its own.
 */
private fun profileScreenLambda65(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun profileScreenLambda67(state: MutableState<Boolean>): Boolean = state.value
internal fun profileScreenLambda68(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun profileScreenLambda70(state: MutableState<String>): String = state.value
private fun profileScreenLambda73(state: MutableState<Boolean>): Boolean = state.value
internal fun profileScreenLambda74(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun profileScreenLambda61(state: MutableState<String>): String = state.value
internal fun profileScreenLambda58(state: MutableState<String>): String = state.value
internal fun profileScreenLambda52(state: MutableState<String>): String = state.value
internal fun profileScreenLambda55(state: MutableState<String>): String = state.value

/**
 * Composes the whole screen and owns its state. onBack goes to the top bar, and onSignedOut runs
 * after either kind of sign-out has completed locally.
 */
@Composable fun SecurityScreen(repo: Repo, onBack: () -> Unit, openWeb: (String,String) -> Unit, onSignedOut: () -> Unit) {
    StatusBar(dark = false)
    val scope = rememberCoroutineScope()
    val sessions = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val confirmSignOut = remember { mutableStateOf(false) }
    // The key is Unit, so the first load runs once when the screen enters composition and does not
    // repeat on recomposition.
    LaunchedEffect(Unit) {
        securityScreenLoad(scope, loading, error, repo, sessions)
    }
    // Remembered per scope and repo, so Loadable gets the same retry lambda across recompositions.
    // It reruns the same load as the initial effect.
    val reload = remember(scope, repo) { { securityScreenLoad(scope, loading, error, repo, sessions) } }
    Column(Modifier.fillMaxSize().background(Brand.bg)) {
        TopBar(title = "Security & Privacy", onBack = onBack)
        Loadable(isLoading(loading), errorMessage(error), reload) {
            val openTerms = remember { { openWeb("Terms of Service", "https://app-site.example/terms") } }
            val openPrivacy = remember { { openWeb("Privacy Policy", "https://app-site.example/privacy") } }
            val onRequestSignOut = remember { { setConfirmSignOutShown(confirmSignOut, true) } }
            // Revokes every session through online. Only on success does it also sign out locally
            // and leave through onSignedOut. On failure the friendly message goes into error,
            // which Loadable is given. The trailing Unit makes the lambda return Unit rather than
            // the launched Job.
            val onRevokeAll = remember(scope, repo, onSignedOut) { { scope.launch { online { repo.revokeAll() }.onSuccess { repo.signOut(); onSignedOut() }.onFailure { error.value = friendly(it) } }; Unit } }
            SecurityContent(openTerms, openPrivacy, onRequestSignOut, sessions.value, onRevokeAll)
        }
    }
    // The dialog sits outside the Column, so it overlays the whole screen, and it shows only while
    // the confirm flag is set.
    if (isConfirmSignOutShown(confirmSignOut)) {
        val onCancelSignOut = remember { { setConfirmSignOutShown(confirmSignOut, false) } }
        // Confirm clears the flag before launching repo.signOut, so the dialog closes while
        // sign-out is still running. Dismissing or pressing Cancel only clears the flag.
        AlertDialog(
            onDismissRequest = onCancelSignOut,
            confirmButton = { val onConfirmSignOut = remember(scope, repo, onSignedOut) { { setConfirmSignOutShown(confirmSignOut, false); scope.launch { repo.signOut(); onSignedOut() }; Unit } }; TextButton(onClick = onConfirmSignOut) { Text("Sign out") } },
            dismissButton = { val dismiss = remember { { setConfirmSignOutShown(confirmSignOut, false) } }; TextButton(onClick = dismiss) { Text("Cancel") } },
            title = { Text("Sign out of Gallania?") },
            text = { Text("You'll need to sign in again with your email any time you want to add or upload a job. Everything else keeps working — you can always sign back in.") },
        )
    }
}

/**
 * The signed-in devices (as /sessions sends them: device, last_seen, current) with sign-out
 * everywhere, then terms, privacy and sign out.
 */
@Composable
fun SecurityContent(openTerms: () -> Unit, openPrivacy: () -> Unit, onRequestSignOut: () -> Unit, sessions: List<JSONObject>, onRevokeAll: () -> Unit) {
    // Scrolls as one column, so a long device list pushes the action rows below it instead of
    // hiding them.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Signed-in devices", fontWeight = FontWeight.Bold, fontSize = 17.sp)
        sessions.forEach { s ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White, shadowElevation = 1.dp) {
                Column(Modifier.padding(14.dp)) {
                    // When str gives an empty device name, the card shows Unknown device instead.
                    Text(str(s, "device").ifEmpty { "Unknown device" }, fontWeight = FontWeight.SemiBold)
                    // optBoolean yields false when current is absent, so such a session shows its
                    // last_seen time through shortTime.
                    Text(if (s.optBoolean("current")) "This device" else "Last active ${shortTime(str(s, "last_seen"))}", color = Brand.muted, fontSize = 13.sp)
                }
            }
        }
        // Unlike the single Sign out row, this calls onRevokeAll directly, with no confirmation
        // step.
        OutlineButton("Sign out of all devices", onRevokeAll, Modifier.fillMaxWidth())
        SecurityRow("Terms of Service", Brand.ink, openTerms)
        SecurityRow("Privacy Policy", Brand.ink, openPrivacy)
        SecurityRow("Sign out", Brand.danger, onRequestSignOut)
    }
}

/**
 * A full-width white card around a clickable label. The color parameter lets the Sign out row
 * stand out in Brand.danger while the others use Brand.ink.
 */
@Composable
private fun SecurityRow(label: String, color: Color, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White, shadowElevation = 1.dp) {
        Text(label, Modifier.padding(16.dp), color = color, fontWeight = FontWeight.SemiBold)
    }
}
