package com.gallania.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The hero card and search bar, composed as a LazyColumn item so they
// scroll away with the rest of the screen content.
internal class HeroSection(
    private val openBrowse: (market: String, category: String, query: String) -> Unit,
    private val openWeb: (title: String, path: String) -> Unit,
    private val search: MutableState<String>,
) {
    /**
     * scope is not used; it is the scope of the LazyColumn item the content is invoked from.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The outer box is as tall as the 164dp hero, because the bar's 40dp offset moves it
        // without enlarging layout. That puts the 56dp bar from 148dp to 204dp, 16dp over the hero
        // and 40dp below it. The 56dp spacer then leaves 16dp under the bar.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Hero plus the rounded search bar that overlaps its lower edge.
            Box(Modifier.fillMaxWidth()) {
                // Fixed 164dp hero height; the photo and fade fill it, and the search bar's offset
                // is measured from its bottom edge.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(164.dp)
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Brand.deep,
                                    Brand.forest,
                                ),
                            ),
                        ),
                ) {
                    // Building photo on the right 66% of the hero.
                    Image(
                        painter = painterResource(id = R.drawable.hero_building),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                            .fillMaxWidth(0.66f),
                        alignment = Alignment.CenterEnd,
                        contentScale = ContentScale.Crop,
                    )
                    // Fade from the solid brand colour on the left to
                    // transparent on the right, so the text stays readable
                    // over the photo.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.horizontalGradient(
                                    0.0f to Brand.deep,
                                    0.38f to Brand.deep.copy(alpha = 0.92f),
                                    0.70f to Brand.forest.copy(alpha = 0.25f),
                                    1.0f to Color.Transparent,
                                ),
                            ),
                    )
                    // Text takes the left 70% while the photo starts at 34%; the overlay stays
                    // near-opaque to 38%, so the text's left part sits on solid colour.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth(0.7f)
                            .padding(start = 16.dp, top = 10.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // A 22sp line height against a 19sp font keeps wrapped lines tight inside
                        // the fixed-height hero.
                        Text(
                            text = "Discover, Buy, Rent, Invest and Manage Properties Worldwide.",
                            color = Color.White,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 22.sp,
                        )
                        Text(
                            text = "Homes • Commercial • Land • Investments",
                            modifier = Modifier
                                .padding(top = 4.dp),
                            color = Color.White.copy(alpha = 0.92f),
                            fontSize = 12.sp,
                        )
                        // Button that opens the user's own listings.
                        Surface(
                            onClick = { openWeb("My listings", "/account/listings") },
                            modifier = Modifier
                                .padding(top = 6.dp)
                                .height(40.dp),
                            shape = RoundedCornerShape(21.dp),
                            color = Brand.primary,
                        ) {
                            Text(
                                text = "LIST YOUR PROPERTY :",
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                color = Color.White,
                                modifier = Modifier.padding(start = 24.dp, end = 24.dp),
                            )
                        }
                    }
                }
                // The rounded white search surface, pushed down so it
                // straddles the hero's bottom edge.
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .offset(y = 40.dp)
                        .padding(horizontal = 16.dp)
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(28.dp),
                    color = Color.White,
                    shadowElevation = 8.dp,
                ) {
                    // Capture the state holder rather than its value, so a submit reads the text
                    // current at submit time; the bar reads search.value, so it recomposes on each
                    // keystroke.
                    // Submitting browses with the typed text as the query, leaving market and category
                    // empty.
                    SearchBarContent(openBrowse, openWeb, search)
                }
            }
            // Room for the part of the search bar that hangs below the hero.
            Spacer(modifier = Modifier.height(56.dp))
        }
    }
}
