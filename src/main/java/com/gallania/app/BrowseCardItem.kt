/*
 * Draws a fixed-size white clickable card, 116 by 104 dp, with two lines of text; tapping it calls
 * openBrowse with all three arguments empty. The LazyItemScope parameter is accepted but never
 * read, so the card fits wherever a lazy list item lambda is expected.
 */
package com.gallania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

internal class BrowseCardItem(
    private val openBrowse: (String, String, String) -> Unit,
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        Surface(onClick = { openBrowse("", "", "") }, modifier = Modifier.width(116.dp).height(104.dp), shape = RoundedCornerShape(12.dp), color = Color.White, shadowElevation = 2.dp) {
            // Arrangement.Bottom pushes both texts to the card's lower edge and leaves the space
            // above them empty.
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.Bottom) {
                Text("See all", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text("Browse everything", color = Brand.muted, fontSize = 11.sp)
            }
        }
    }
}
