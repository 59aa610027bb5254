/*
 * Draws a full-width tappable card inviting the user to start a new private chat, and tapping
 * anywhere on it calls onNewMessage. Because it extends LazyItemScope, it can only be called
 * inside a lazy list's item content.
 */
package com.gallania.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun LazyItemScope.NewMessageButtonItem(
    onNewMessage: () -> Unit,
) {
    // The Surface itself takes the click, so the whole 92dp-high card, set inside 16dp of outer
    // padding, is the touch target.
    Surface(
        onClick = onNewMessage,
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth()
            .height(92.dp),
        shape = RoundedCornerShape(16.dp),
        color = Brand.mintSoft,
        border = BorderStroke(1.dp, Brand.primary.copy(alpha = 0.25f)),
    ) {
        // The column fills the card and centres the two text lines vertically within 12dp of inner
        // padding.
        Column(
            Modifier
                .fillMaxSize()
                .padding(12.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text("New message", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                "Start a private chat with any property owner",
                fontSize = 11.sp,
                color = Color(0xFF5A6B6A),
            )
        }
    }
}
