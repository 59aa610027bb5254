/*
 * Draws one fixed-height shortcut card that sends a tap anywhere on its surface to onClick, with
 * the text placed between two fixed-size icons.
 */
package com.gallania.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tappable card with an icon, a one-line title, a short description
// and a trailing chevron.
@Composable
fun Shortcut(
    icon: ImageVector,
    title: String,
    text: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The fixed 94.dp height does not grow with content, so long text is cut off by maxLines.
    Surface(
        onClick = onClick,
        modifier = modifier.height(94.dp),
        shape = RoundedCornerShape(16.dp),
        color = Brand.mintSoft,
    ) {
        Row(modifier = Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null content description marks the icon as decorative, so accessibility services
            // read only the title and text.
            Icon(icon, null, tint = Brand.primary, modifier = Modifier.size(32.dp))
            // weight(1f) gives the text all the width left after both icons, which keeps the
            // chevron at the trailing edge.
            Column(
                Modifier.padding(horizontal = 10.dp).weight(1f),
            ) {
                Text(title, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, color = Brand.ink, maxLines = 1)
                // Three lines at a 15.sp line height keep the description about 45.sp tall, and
                // the 0.75 alpha dims it below the title.
                Text(
                    text,
                    fontSize = 12.sp,
                    color = Brand.ink.copy(alpha = 0.75f),
                    lineHeight = 15.sp,
                    maxLines = 3,
                )
            }
            // The Surface handles taps, not the chevron.
            Icon(Icons.Filled.ChevronRight, null, tint = Brand.ink, modifier = Modifier.size(20.dp))
        }
    }
}
