package com.gallania.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Landlord studio header: building illustration on the right, text on the left and a white
// button over the lower part of the card that calls onCreate.
@Composable
fun LazyItemScope.AdPromoBanner(onCreate: () -> Unit) {
    // Children are drawn in call order: image, then the fade overlay, then text and button on top,
    // so reordering would hide the text. clip comes before background so the gradient follows the
    // rounded corners. The image spans the right 62% and the text the left 68%, so they overlap in
    // the middle 30%. On a 360dp card that is 137dp to 245dp, where the fade runs from near-opaque
    // to 30%.
    Box(
        Modifier
            .fillMaxWidth()
            .height(184.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.horizontalGradient(listOf(Brand.deep, Brand.forest)))
    ) {
        // Building: aligned to the right, covering 62% of the card width.
        Image(
            painterResource(R.drawable.studio_building),
            null,
            Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .fillMaxWidth(0.62f),
            alignment = Alignment.CenterEnd,
            contentScale = ContentScale.Crop,
        )
        // Fade the building's left edge into the deep brand so image meets text cleanly; the
        // rightmost strip stays untouched.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0f to Brand.deep,
                        0.42f to Brand.deep.copy(alpha = 0.94f),
                        0.72f to Brand.forest.copy(alpha = 0.3f),
                        1f to Color.Transparent,
                    )
                )
        )
        // Text block only on the left 68% of the card.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.68f)
                .padding(start = 18.dp, top = 14.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // Small pill eyebrow above the heading.
            Surface(shape = RoundedCornerShape(12.dp), color = Brand.primary) {}
            // A 24sp lineHeight just above the 22sp font keeps a wrapped heading compact inside
            // the fixed 184dp height.
            Text(
                "Bring your property to the market.",
                Modifier.padding(top = 8.dp),
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 24.sp,
            )
            // maxLines = 3 caps this text at 45sp of line height, so long copy cannot grow the
            // column without bound. The button is drawn over the card's lower part either way.
            Text(
                "Create a professional property with photos, pricing, specifications and location.",
                Modifier.padding(top = 4.dp),
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 12.sp,
                lineHeight = 15.sp,
                maxLines = 3,
            )
        }
        // White button at the bottom left of the card.
        Surface(
            onClick = onCreate,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 18.dp, bottom = 14.dp)
                .height(48.dp)
                .fillMaxWidth(0.6f),
            shape = RoundedCornerShape(24.dp),
            color = Color.White,
        ) {
            Box(contentAlignment = Alignment.Center) { Text("Create property", color = Brand.primary, fontWeight = FontWeight.Bold) }
        }
    }
}
