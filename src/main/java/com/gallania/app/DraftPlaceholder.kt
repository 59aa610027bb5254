package com.gallania.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

// "Write a message…" placeholder shown with the draft field when the draft is empty.
class DraftPlaceholder(private val textState: MutableState<String>) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // The placeholder shows only while the draft is empty.
        if (textState.value.isEmpty()) {
            Text("Write a message…", color = Brand.muted, fontSize = 15.sp)
        }
        // Always called, because the editable field itself draws here.
        inner()
    }
}
