/*
 * Draws a read-only check row: a filled check or an empty circle, tinted by the checked flag,
 * beside a label and subtitle stacked in a column.
 */
package com.gallania.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun Check(label: String, sub: String, checked: Boolean, modifier: Modifier) = Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    // The content description is null, so accessibility services skip the icon, and only its shape
    // and tint show the checked state.
    Icon(
        if (checked) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
        null,
        Modifier.size(18.dp),
        tint = if (checked) Brand.primary else Brand.muted,
    )
    Column(
        Modifier.padding(start = 4.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
    ) {
        // Both texts use maxLines = 1, so a long label or subtitle is cut off instead of wrapping
        // and growing the row.
        Text(label, color = Brand.ink, fontSize = 10.sp, maxLines = 1)
        Text(sub, color = Brand.muted, fontSize = 10.sp, maxLines = 1)
    }
}
