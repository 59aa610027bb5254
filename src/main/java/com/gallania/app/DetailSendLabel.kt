package com.gallania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DetailSendLabel(sending: androidx.compose.runtime.MutableState<Boolean>) {
    // The label follows sending, so it reverts once sendEnquiry clears the flag.
    Text(if (sending.value) "Sending\u2026" else "Send")
}
