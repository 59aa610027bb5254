/*
 * Draws a clickable stat card: a tinted icon tile next to a big value, a label and an optional sub
 * line. Tile forwards its arguments to Stat, passing its title as the label and its color as the
 * icon tile's background tint; only the sub line's presence changes the layout.
 */
package com.gallania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Stat card: an icon tile beside a large value and a smaller label, inside a tappable surface.
@Composable
internal fun Stat(
    icon: ImageVector,
    value: String,
    label: String,
    modifier: Modifier,
    sub: String = "",
    tint: Color = Brand.MintSoft,
    onClick: () -> Unit
) {
    // The first positional argument fills the Surface's onClick, so the whole card reacts to taps,
    // and its height stays 82dp however many text lines show.
    Surface(onClick, modifier.height(82.dp), shape = RoundedCornerShape(16.dp), color = Color.White, shadowElevation = 2.dp) {
        Row(Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The clip comes before the background, so the tint fills only the rounded 12dp shape.
            Box(Modifier.size(46.dp).clip(RoundedCornerShape(12.dp)).background(tint), contentAlignment = Alignment.Center) {
                // A null content description marks the icon as decorative, so accessibility
                // services read only the texts.
                Icon(icon, null, tint = Brand.Primary, modifier = Modifier.size(26.dp))
            }
            Column(Modifier.padding(start = 12.dp)) {
                Text(value, fontSize = 26.sp, fontWeight = FontWeight.Bold, maxLines = 1, color = Brand.Ink)
                // The label is dimmed to 80% alpha of the ink colour, and text that is too long
                // ends in an ellipsis.
                Text(label, fontSize = 13.sp, color = Brand.Ink.copy(alpha = .8f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // An empty sub, which is the default, leaves out the third line, so the column
                // holds only value and label.
                if (sub.isNotEmpty()) Text(sub, fontSize = 11.sp, color = Brand.Muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** The studio's stat tile: a [Stat] with a sub line and its own icon tint. */
@Composable
internal fun Tile(title: String, value: String, sub: String, icon: ImageVector, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit = {}) =
    Stat(icon, value, title, modifier, sub, color, onClick)
