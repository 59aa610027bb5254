/*
 * Draws one string from a lazy list as a mint label on a soft-mint surface with rounded corners.
 */
package com.gallania.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DetailStringItem(i: Int, items: List<String>) {
    // items[i] throws if i is outside the list.
    val s = items[i]
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = Brand.mintSoft,
    ) {
        // With maxLines = 1 and Ellipsis, long text is cut off with a trailing ellipsis instead of
        // wrapping, so each label keeps a single line of height.
        Text(
            s,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp),
            color = Brand.mint,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
