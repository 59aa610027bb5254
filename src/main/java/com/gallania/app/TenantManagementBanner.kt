/*
 * Draws a fixed-height promotional banner card as one item of a lazy list. A horizontal gradient
 * box holds a row of four parts: a home icon, a weighted text column, a blank white bordered card
 * and a cropped picture. The text column ends with a pill that, when tapped, passes a title and a
 * path to the `openWeb` callback. That callback is the class's only state, and the layout is the
 * same on every recomposition.
 */
package com.gallania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.Icon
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
import com.gallania.app.R

/**
 * Holds no state besides the callback, which receives a display title and a path string and
 * decides what to open.
 */
internal class TenantManagementBanner(
    private val openWeb: (String, String) -> Unit,
) {
    /**
     * Needs a `LazyItemScope` receiver, so it must be called from an item's content in a lazy
     * list. The body itself uses nothing from that scope.
     */
    @Composable
    fun LazyItemScope.invoke() {
                    // Modifier order matters here. Padding comes first, so the card is inset 16dp
                    // at start, top and end, with no bottom inset. The clip comes before the
                    // background, so the gradient is cut to the 18dp rounded corners; reversed,
                    // the corners would paint square.
                    Box(
                        modifier = Modifier
                            .padding(start = 16.dp, top = 16.dp, end = 16.dp)
                            .fillMaxWidth()
                            .height(140.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(
                                Brush.horizontalGradient(
                                    listOf(Brand.deep, Brand.primary)
                                )
                            )
                    ) {
                        // Widths are fixed for every child except the weighted column. The icon
                        // takes 12 + 32, the blank card 58, and the picture box 6 + 104, for 212dp
                        // in total. On a 360dp-wide screen the card is 328dp, leaving the column
                        // 116dp, or 96dp for text after its 20dp horizontal padding.
                        Row(
                            modifier = Modifier.fillMaxSize(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null content description marks the icon as decorative for
                            // accessibility services.
                            Icon(
                                imageVector = Icons.Outlined.Home,
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(start = 12.dp)
                                    .size(32.dp),
                                tint = Color.White,
                            )
                            // `weight(1f)` makes the row measure this column after the fixed-width
                            // siblings, so the column takes exactly the leftover width.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(horizontal = 10.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    text = "Tenant Management",
                                    color = Color.White,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    lineHeight = 19.sp,
                                )
                                // The 0.92 alpha slightly dims the description against the title,
                                // and the bottom padding separates it from the pill.
                                Text(
                                    text = "Manage tenants, rent, payments and leases in one place.",
                                    color = Color.White.copy(alpha = 0.92f),
                                    fontSize = 11.sp,
                                    lineHeight = 14.sp,
                                    modifier = Modifier.padding(top = 3.dp, bottom = 8.dp),
                                )
                                // Passing `onClick` makes this Surface clickable. Each tap calls
                                // `openWeb` with the banner title and the `/tenant-management`
                                // path.
                                Surface(
                                    onClick = { openWeb("Tenant Management", "/tenant-management") },
                                    shape = RoundedCornerShape(17.dp),
                                    color = Color.White,
                                    modifier = Modifier.height(34.dp),
                                ) {
                                    // The inner Box centres the label inside the fixed 34dp pill
                                    // height. The 14dp horizontal padding sets the pill's width
                                    // around the text.
                                    Box(
                                        contentAlignment = Alignment.Center,
                                        modifier = Modifier.padding(horizontal = 14.dp),
                                    ) {
                                        // A single line with no soft wrap stops the label from
                                        // growing past the pill's fixed 34dp height when the
                                        // column is narrow. Instead, the text is cut off
                                        // horizontally.
                                        Text(
                                            text = "COMING SOON",
                                            color = Brand.deep,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold,
                                            letterSpacing = 0.8.sp,
                                            maxLines = 1,
                                            softWrap = false,
                                        )
                                    }
                                }
                            }

                            // The content lambda is empty, so only the shape, white fill, 3dp
                            // border and shadow are drawn. At 100dp tall inside the 140dp row, the
                            // row's vertical centring leaves 20dp above and below.
                            Surface(
                                shape = RoundedCornerShape(10.dp),
                                color = Color.White,
                                shadowElevation = 4.dp,
                                border = BorderStroke(3.dp, Brand.ink),
                                modifier = Modifier
                                    .width(58.dp)
                                    .height(100.dp),
                            ) { }
                            // `fillMaxHeight` gives the picture the full 140dp banner height. The
                            // 6dp start padding is the gap after the blank card.
                            Box(
                                modifier = Modifier
                                    .padding(start = 6.dp)
                                    .width(104.dp)
                                    .fillMaxHeight(),
                            ) {
                                // Crop scales the image to cover the 104 by 140dp box and trims
                                // the overflow. `CenterEnd` keeps the right-hand side of the
                                // picture in view.
                                Image(
                                    painter = painterResource(R.drawable.tenant_woman),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    alignment = Alignment.CenterEnd,
                                    contentScale = ContentScale.Crop,
                                )
                                // Declared after the image, so it is drawn on top of it. It fades
                                // from `Brand.primary` to transparent over the picture's left
                                // 26dp. That colour matches the right end of the banner gradient,
                                // so the image edge blends into the background.
                                Box(
                                    modifier = Modifier
                                        .fillMaxHeight()
                                        .width(26.dp)
                                        .background(
                                            Brush.horizontalGradient(
                                                listOf(Brand.primary, Color.Transparent)
                                            )
                                        )
                                )
                            }
                        }
                    }
    }
}
