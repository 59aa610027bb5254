package com.gallania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Side-by-side comparison table: a header row with one column per listing, then one row per attribute.
@Composable fun CompareScreen(items: List<Listing>, onBack: () -> Unit, onRemove: (Listing) -> Unit, openListing: (Int) -> Unit) { StatusBar(false); Column(Modifier.fillMaxSize().background(Brand.bg)) { TopBar("Compare properties", onBack); if (items.size < 2) EmptyState("Pick at least two", "Open a property and tap the compare icon to add it here.") else { val rows = listOf<Pair<String, (Listing) -> String>>("Price" to { l -> l.priceText + l.periodText }, "Type" to { l -> l.type.ifEmpty { "-" } }, "Bedrooms" to { l -> (l.bedrooms ?: 0).toString() }, "Bathrooms" to { l -> (l.bathrooms ?: 0).toString() }, "Size" to { l -> if (l.size > 0) "${l.size.toInt()} ${l.sizeUnit}" else "-" }, "Parking" to { l -> (l.parking ?: 0).toString() }, "Area" to { l -> l.area.ifEmpty { "-" } }, "Listed by" to { l -> l.ownerName.ifEmpty { "-" } }, "Verified" to { l -> if (l.verified) "Yes" else "No" }); Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState()).padding(16.dp)) { Row { Spacer(Modifier.width(92.dp)); items.forEach { l -> Column(Modifier.width(150.dp).padding(horizontal = 4.dp).clickable { openListing(l.id) }) { if (l.cover.isNotEmpty()) AsyncImage(l.cover, l.title, Modifier.fillMaxWidth().height(90.dp).background(Brand.mintSoft, RoundedCornerShape(12.dp)).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop); Text(l.title, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp)); Text("Remove", color = Brand.danger, fontSize = 12.sp, modifier = Modifier.clickable { onRemove(l) }.padding(vertical = 4.dp)) } } }; Spacer(Modifier.height(8.dp)); rows.forEachIndexed { i, row -> Row(Modifier.background(if (i % 2 == 0) Color.White else Brand.bg).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) { Text(row.first, color = Brand.muted, fontSize = 12.sp, modifier = Modifier.width(92.dp).padding(start = 6.dp)); items.forEach { l -> Text(row.second(l), fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.width(150.dp).padding(horizontal = 4.dp)) } } } } } } }
