/*
 * Draws one draft card from values the caller passes in, and reads completion from a Progress
 * value. The four checklist cells and the progress bar all come from Progress: photo count, three
 * boolean flags and a percent. The caller supplies the cover, the primary action handler and the
 * menu content as slots. The card's only state of its own is whether the menu is open. Items in
 * the menu can close it through LocalMenuClose, so they never touch that flag.
 */
package com.gallania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card for a listing draft: cover with photo count, progress checklist, status line,
// a primary action and a more-options menu.
@Composable internal fun DraftShell(
    title: String, badge: String, badgeColor: Color, caption: String,
    photoCount: Int, cover: @Composable () -> Unit,
    p: Progress, status: String, statusColor: Color, primary: String,
    onPrimary: () -> Unit, menu: @Composable () -> Unit
) {
    // remember keeps this flag across recompositions of the card. The more-options row sets it to
    // true. Dismissing the menu or calling the LocalMenuClose lambda sets it back to false.
    var open by remember { mutableStateOf(false) }
    Surface(shape = RoundedCornerShape(18.dp), color = Color.White, shadowElevation = 2.dp, modifier = Modifier.fillMaxWidth()) {
        Column {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                // The box has a fixed size and is clipped, so whatever cover draws is cut to the
                // rounded shape. The mint background shows wherever cover leaves gaps.
                Box(Modifier.width(112.dp).height(116.dp).clip(RoundedCornerShape(12.dp)).background(Brand.mintSoft)) {
                    cover()
                    // The count chip appears only for a positive photoCount, so zero hides it. It
                    // is a semi-transparent dark chip placed over the bottom-end corner of the
                    // cover.
                    if (photoCount > 0) Surface(shape = RoundedCornerShape(8.dp), color = Color(0x99000000),
                        modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp)) {
                        Row(Modifier.padding(horizontal = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.PhotoCamera, null, Modifier.size(12.dp), tint = Color.White)
                            Text(photoCount.toString(), color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(start = 2.dp))
                        }
                    }
                }
                // weight(1f) gives this column all the row width left after the fixed-width cover.
                Column(Modifier.padding(start = 10.dp).weight(1f)) {
                    Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Brand.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Surface(shape = RoundedCornerShape(10.dp), color = badgeColor) {
                            // The badge is uppercased only for display, so callers can pass any
                            // case.
                            Text(badge.uppercase(), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp))
                        }
                        Text(caption, color = Brand.muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 6.dp))
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                        // The photos cell counts as done when the count is above zero. For
                        // example, p.photos = 3 shows "3 added" with true, and 0 shows "None" with
                        // false.
                        Check("Photos", if (p.photos > 0) "${p.photos} added" else "None", p.photos > 0, Modifier)
                        // The other three cells use their boolean field both for the done flag and
                        // to choose between "Done" and "Pending".
                        Check("Description", if (p.description) "Done" else "Pending", p.description, Modifier)
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                        Check("Pricing", if (p.pricing) "Done" else "Pending", p.pricing, Modifier)
                        Check("Location", if (p.location) "Done" else "Pending", p.location, Modifier)
                    }
                }
            }
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // p.percent is a whole-number percent divided by 100f into the 0 to 1 fraction the
                // indicator takes, so 40 becomes 0.4. The same number appears unchanged in the
                // label beside the bar.
                LinearProgressIndicator(progress = { p.percent / 100f }, color = Brand.mint, trackColor = Brand.line,
                    modifier = Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)))
                Text("${p.percent}% complete", fontSize = 11.sp, color = Brand.ink, modifier = Modifier.padding(start = 8.dp))
            }
            // An empty status removes the line completely, so no blank gap is left under the bar.
            if (status.isNotEmpty()) {
                Text(status, color = statusColor, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
            }
            Box(Modifier.padding(top = 8.dp).fillMaxWidth().height(1.dp).background(Brand.line))
            Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) makes the primary action fill the width left of the divider and the
                // menu button. clickable comes before padding, so the padded area is tappable as
                // well.
                Row(Modifier.weight(1f).fillMaxHeight().clickable(onClick = onPrimary).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(primary, color = Brand.primary, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                    Icon(Icons.Filled.ArrowForward, null, Modifier.padding(start = 6.dp).size(18.dp), tint = Brand.primary)
                }
                Box(Modifier.width(1.dp).height(24.dp).background(Brand.line))
                Box {
                    Row(Modifier.clickable { open = true }.padding(horizontal = 18.dp).height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.MoreVert, "More options", Modifier.size(22.dp), tint = Brand.ink)
                        Text(" More options", color = Brand.ink, fontSize = 14.sp)
                    }
                    // The menu anchors to this Box. Tapping outside or pressing back runs
                    // onDismissRequest. Items inside menu() can call the provided LocalMenuClose
                    // lambda to close the menu after they act.
                    DropdownMenu(expanded = open, onDismissRequest = { open = false }) { CompositionLocalProvider(LocalMenuClose provides { open = false }) { menu() } }
                }
            }
        }
    }
}
