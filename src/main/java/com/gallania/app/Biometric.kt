package com.gallania.app

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

object Bio {
    /** The device can check a fingerprint or face (weak or strong biometrics) and has one enrolled. */
    fun available(ctx: Context): Boolean =
        BiometricManager.from(ctx).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
}

/**
 * Unlocks a kept sign-in with the system biometric prompt, shown on entry and again from
 * "Unlock". The prompt's "Use password" button and the one on screen call [onUsePassword].
 * A cancelled or failed prompt leaves the gate up.
 */
@Composable
fun BiometricGate(onUnlocked: () -> Unit, onUsePassword: () -> Unit) {
    val ctx = LocalContext.current
    val unlocked by rememberUpdatedState(onUnlocked)
    val usePassword by rememberUpdatedState(onUsePassword)
    // The prompt needs the hosting FragmentActivity; without one only the buttons are offered.
    fun prompt() {
        val activity = ctx.findFragmentActivity() ?: return
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = unlocked()
            override fun onAuthenticationError(code: Int, message: CharSequence) {
                if (code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) usePassword()
            }
        }).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock " + ctx.getString(R.string.app_name))
                .setSubtitle("Confirm it's you to continue")
                .setNegativeButtonText("Use password")
                .build(),
        )
    }
    LaunchedEffect(Unit) { prompt() }
    StatusBar(true)
    Column(
        Modifier.fillMaxSize().background(Brand.Hero).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.Fingerprint, null, Modifier.size(72.dp), tint = Brand.Mint)
        Text("Welcome back", Modifier.padding(top = 20.dp), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Text("Unlock with your fingerprint or face to continue.", Modifier.padding(top = 8.dp, bottom = 28.dp), color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp)
        PrimaryButton("Unlock", { prompt() }, Modifier.fillMaxWidth())
        TextButton(onClick = onUsePassword, modifier = Modifier.padding(top = 8.dp)) { Text("Use password", color = Color.White) }
    }
}
