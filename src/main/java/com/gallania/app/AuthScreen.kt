package com.gallania.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Sign in, sign up and the password-reset request, through [session]. After a successful sign-in
 * the "keep me signed in" and biometric choices are stored on the session, then [onSignedIn]
 * runs. [notice] (e.g. why the last session ended) shows above the form.
 */
@Composable
fun AuthScreen(session: Session, startOnSignUp: Boolean, onSignedIn: () -> Unit, onBack: () -> Unit, notice: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var signUp by remember { mutableStateOf(startOnSignUp) }
    var forgot by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var keep by remember { mutableStateOf(false) }
    var bio by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var info by remember { mutableStateOf("") }
    val canBio = remember { Bio.available(ctx) }

    fun submit() {
        busy = true; error = ""; info = ""
        scope.launch {
            if (forgot) {
                online { session.forgot(email) }.onSuccess { info = it }.onFailure { error = friendly(it) }
            } else {
                online { if (signUp) session.signUp(name, email, password) else session.signIn(email, password) }
                    .onSuccess { session.keep = keep; session.bio = bio && canBio; onSignedIn() }
                    .onFailure { error = friendly(it) }
            }
            busy = false
        }
    }

    // Back leaves the reset form first, then the screen.
    val back = { if (forgot) forgot = false else onBack() }
    BackHandler(onBack = back)
    StatusBar(true)
    Column(Modifier.fillMaxSize().background(Brand.Bg).verticalScroll(rememberScrollState()).imePadding()) {
        Column(Modifier.fillMaxWidth().background(Brand.Hero).statusBarsPadding().padding(start = 8.dp, end = 24.dp, bottom = 28.dp)) {
            IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }
            Text(
                when { forgot -> "Reset your password"; signUp -> "Create your account"; else -> "Welcome back" },
                Modifier.padding(start = 16.dp, top = 8.dp), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
            )
            Text(
                when { forgot -> "We will email you a link to choose a new password."; signUp -> "Save homes, message owners and list your property."; else -> "Sign in to continue." },
                Modifier.padding(start = 16.dp, top = 6.dp), color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp,
            )
        }
        Column(Modifier.padding(24.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (notice.isNotEmpty()) Text(
                notice, Modifier.fillMaxWidth().background(Brand.MintSoft, RoundedCornerShape(12.dp)).padding(12.dp),
                color = Brand.Deep, fontSize = 14.sp,
            )
            if (signUp && !forgot) LsField(name, { name = it }, "Full name")
            LsField(email, { email = it }, "Email", KeyboardOptions(keyboardType = KeyboardType.Email))
            if (!forgot) OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(),
                placeholder = { Text("Password", color = Brand.Muted) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Brand.Card, unfocusedContainerColor = Brand.Card,
                    focusedBorderColor = Brand.Primary, unfocusedBorderColor = Brand.Line,
                ),
            )
            if (!forgot) {
                CheckRow("Keep me signed in", keep) { keep = it }
                if (canBio) CheckRow("Unlock with fingerprint or face", bio) { bio = it }
            }
            if (error.isNotEmpty()) Text(error, color = Brand.Danger, fontSize = 14.sp)
            if (info.isNotEmpty()) Text(info, color = Brand.okText, fontSize = 14.sp)
            PrimaryButton(
                when { forgot -> "Send reset link"; signUp -> "Create account"; else -> "Sign in" },
                { submit() }, Modifier.fillMaxWidth(), enabled = !busy, loading = busy,
            )
            if (!signUp && !forgot) TextButton(onClick = { forgot = true; error = ""; info = "" }) { Text("Forgot password?", color = Brand.Primary) }
            TextButton(onClick = { if (forgot) forgot = false else signUp = !signUp; error = ""; info = "" }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text(
                    when { forgot -> "Back to sign in"; signUp -> "Already have an account? Sign in"; else -> "New here? Create an account" },
                    color = Brand.Primary, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
private fun CheckRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, null, colors = CheckboxDefaults.colors(checkedColor = Brand.Primary))
        Text(text, color = Brand.Ink, fontSize = 14.sp)
    }
}
