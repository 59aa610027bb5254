/*
 * Draws a plain text input of at most four visible lines that reads and writes the shared draft
 * state. The placeholder wraps the inner field, so the hint shows only while the draft is empty.
 */
package com.gallania.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Multiline "write a message…" input.
class DraftField(private val textState: MutableState<String>) {
    @Composable
    operator fun invoke() {
        val draft = textState.value
        // This reads the same state as the field. The hint therefore goes away on the
        // recomposition after onValueChange writes the first character.
        val placeholder = DraftPlaceholder(textState)
        BasicTextField(
            value = draft,
            onValueChange = { textState.value = it },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            textStyle = TextStyle(color = Brand.ink, fontSize = 15.sp),
            maxLines = 4,
            decorationBox = { innerField -> placeholder(innerField) },
        )
    }
}
