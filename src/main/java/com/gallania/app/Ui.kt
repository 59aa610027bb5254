/*
 * Provides the shared building blocks that screens compose from: status-bar control, a
 * loading/error/content switch, buttons, a text field, chips, an avatar with count badge,
 * link-aware text, the green header with its actions, and cards for listings and for raw server
 * property records. Most pieces draw with Brand colours and fixed dp/sp sizes directly instead of
 * reading MaterialTheme, so changing the theme scheme does not restyle them. None holds remembered
 * state: each takes values and callbacks, and the caller owns the state and recomposes on change.
 * Several reuse each other, for example the header actions build on the avatar and badge, and the
 * error view uses the outline button for Retry.
 */
package com.gallania.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import coil.compose.AsyncImage
import org.json.JSONObject

// ─── Shared UI kit: the small pieces every screen draws with ─────────────────

/**
 * Status-bar icon colour for the screen on show. [dark] means a dark area sits under the bar, so
 * the icons turn light. Without a hosting activity window this does nothing.
 */
@Composable
fun StatusBar(dark: Boolean) {
    // The insets controller needs the hosting view as well as the window.
    val view = LocalView.current
    // When no activity is found the window is null and the effect below does nothing.
    val window = LocalContext.current.findFragmentActivity()?.window
    // SideEffect runs after every successful recomposition, so when screens switch, the most
    // recently composed StatusBar call sets the final icon colour.
    SideEffect {
        // isAppearanceLightStatusBars = true means dark icons, so dark = true gives false here and
        // light icons over the dark area.
        if (window != null) WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !dark
    }
}

/**
 * A spinner while [loading]; otherwise a non-empty [error] with a Retry button that calls
 * [onRetry]; otherwise [content].
 */
@Composable
fun Loadable(loading: Boolean, error: String, onRetry: () -> Unit, content: @Composable () -> Unit) {
    // The branches are tested in order: loading wins over an error, so an old error string stays
    // hidden while a reload runs, and content composes only when neither applies.
    when {
        loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Brand.Primary)
        }
        // An empty string means no error; any other text, even whitespace, shows the error view.
        error.isNotEmpty() -> Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(error, color = Brand.Ink, fontSize = 15.sp, textAlign = TextAlign.Center)
            // Retry only calls onRetry; resetting loading and error is left to the caller.
            OutlineButton("Retry", onRetry, Modifier.padding(top = 16.dp))
        }
        else -> content()
    }
}

/**
 * Centred title and explanation for a list with no rows; it fills the width but not the height, so
 * it sits inline in a scrolling column.
 */
@Composable
fun EmptyState(title: String, text: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = Brand.Ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(text, Modifier.padding(top = 6.dp), color = Brand.Muted, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/**
 * The main call to action, on the Brand.Cta gradient. While [loading] a spinner replaces the
 * label; [enabled] alone decides whether a tap goes through.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
) {
    // One shape is shared by the Button and the gradient background so the gradient's corners
    // match the button's own clip.
    val shape = RoundedCornerShape(14.dp)
    // A transparent container lets the Box's gradient show through, and zero content padding lets
    // that Box fill the whole 52dp button.
    Button(
        onClick, modifier.height(52.dp), enabled = enabled, shape = shape,
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White, disabledContainerColor = Brand.Line, disabledContentColor = Brand.Muted),
        contentPadding = PaddingValues(),
    ) {
        // When disabled the gradient is dropped, so disabledContainerColor shows instead. loading
        // does not disable the button: taps still reach onClick while the spinner shows unless the
        // caller also passes enabled = false.
        Box(
            Modifier.fillMaxSize().then(if (enabled) Modifier.background(Brand.Cta, shape) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner replaces both icon and label; the fixed 52dp height keeps the button
            // from resizing between states.
            if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // No tint is given, so the icon takes the button's content colour: white when
                // enabled, Brand.Muted when disabled.
                if (icon != null) Icon(icon, null, Modifier.padding(end = 8.dp).size(18.dp))
                Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Same 52dp height and 14dp corners as PrimaryButton, so the two line up when placed side by side.
 */
@Composable
fun OutlineButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick, modifier.height(52.dp), shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, Brand.Primary),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Brand.Card, contentColor = Brand.Primary),
    ) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * One-line text field on white. [content] is composed after the field; callers use it for
 * effects tied to the field (e.g. a debounced lookup).
 */
@Composable
fun LsField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    trailingIcon: ImageVector? = null,
    content: @Composable () -> Unit = {},
) {
    // The field always fills the parent's width and takes no modifier from the caller; a null
    // trailingIcon makes the let return null, which leaves the icon slot empty.
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = Brand.Muted) },
        trailingIcon = trailingIcon?.let { { Icon(it, null, tint = Brand.Muted) } },
        keyboardOptions = keyboardOptions,
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Brand.Card, unfocusedContainerColor = Brand.Card,
            focusedBorderColor = Brand.Primary, unfocusedBorderColor = Brand.Line,
        ),
    )
    // content is emitted as a sibling after the field in whatever parent holds LsField, not inside
    // the field, so in a Column any visible content appears below it.
    content()
}

/**
 * A rounded choice chip. [dark] is for pills drawn on a dark header: clear when off, mint when
 * selected.
 */
@Composable
fun Pill(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, dark: Boolean = false) {
    // Four combinations: selected light is Primary, selected dark is Mint, unselected light is
    // Card, unselected dark is transparent over the header.
    val bg = when {
        selected -> if (dark) Brand.Mint else Brand.Primary
        else -> if (dark) Color.Transparent else Brand.Card
    }
    // Text colours pair with the backgrounds above so each combination keeps contrast, e.g. Deep
    // text on a Mint pill.
    val fg = when {
        selected -> if (dark) Brand.Deep else Color.White
        else -> if (dark) Color.White else Brand.Ink
    }
    // The selected-aware Surface overload exposes the selection state to accessibility; a selected
    // pill drops its border because its fill already marks it.
    Surface(
        selected = selected, onClick = onClick, modifier = modifier, shape = RoundedCornerShape(20.dp), color = bg,
        border = if (selected) null else BorderStroke(1.dp, if (dark) Color.White.copy(alpha = 0.3f) else Brand.Line),
    ) {
        Text(text, Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** A small suggestion/action chip (assistant answers). */
@Composable
fun AssistantChip(text: String, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(20.dp), color = Brand.Card, border = BorderStroke(1.dp, Brand.Line)) {
        Text(text, Modifier.padding(horizontal = 12.dp, vertical = 7.dp), color = Brand.PrimaryDark, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/** Round picture; the name's initials show on mint until (or unless) the photo loads. */
@Composable
fun Avatar(url: String, name: String, size: Dp) {
    // The circle clip applies to everything inside, so both the initials and the photo are cut to
    // the same round shape.
    Box(Modifier.size(size).clip(CircleShape).background(Brand.MintSoft), contentAlignment = Alignment.Center) {
        // "Ada Obi" gives "AO"; a blank name gives no letters.
        val initials = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
        // Text size scales with the avatar: a 32.dp avatar gives 32 × 0.38 = 12.16sp initials.
        Text(initials, color = Brand.Primary, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.38f).sp)
        // Drawn after the initials, so once loaded the photo covers them; the url goes through img
        // first and the name doubles as the image's content description.
        if (url.isNotEmpty()) AsyncImage(img(url), name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

/** Count badge. */
@Composable
fun Unread(count: Int) {
    // The 20×20 minimum keeps a one-digit count round; more digits widen the box and CircleShape
    // turns it into a pill with round ends. The count is shown as is, with no cap, so 150 reads
    // "150".
    Box(
        Modifier.defaultMinSize(20.dp, 20.dp).background(Brand.Danger, CircleShape).padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("$count", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/** A text glyph drawn as an icon; [size] is in sp. */
@Composable
fun KolaIcon(glyph: String, size: Int, color: Color, modifier: Modifier = Modifier, bold: Boolean = false) {
    // size is an Int turned straight into sp, so the glyph scales with the user's font-size
    // setting.
    Text(glyph, modifier, color = color, fontSize = size.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
}

/**
 * Text whose web links are tappable and drawn in [linkColor], or in mint when [dark] (a dark
 * surface, where the given link colour would not read).
 */
@Composable
fun LinkText(text: String, color: Color, dark: Boolean, linkColor: Color) {
    // One style object serves every link found in the text.
    val style = TextLinkStyles(SpanStyle(color = if (dark) Brand.Mint else linkColor, textDecoration = TextDecoration.Underline))
    // at marks where the last copied segment ended; plain text between matches is appended
    // unchanged.
    val annotated = buildAnnotatedString {
        var at = 0
        // Trailing punctuation stays text: "see https://x.example/a." links "https://x.example/a".
        Regex("""https?://\S*[^\s.,;:!?)]""").findAll(text).forEach { m ->
            append(text.substring(at, m.range.first))
            // The link opens exactly the text it shows.
            withLink(LinkAnnotation.Url(m.value, style)) { append(m.value) }
            // range.last is inclusive, so + 1 moves past the match's final character.
            at = m.range.last + 1
        }
        // Appends whatever follows the last link; with no matches this is the whole text.
        append(text.substring(at))
    }
    Text(annotated, color = color, fontSize = 14.sp, lineHeight = 20.sp)
}

// ─── Headers ──────────────────────────────────────────────────────────────────

/** The green gradient band at the top of a tab; its children sit in a row, spread apart. */
@Composable
fun GreenHeader(content: @Composable RowScope.() -> Unit) {
    // background comes before statusBarsPadding, so the green fills behind the status bar while
    // the row's children start below it.
    Row(
        Modifier.fillMaxWidth().background(Brand.Header).statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** Menu button and app name, then the usual header actions; for use inside [GreenHeader]. */
@Composable
fun LsTopBar(
    avatar: String,
    name: String,
    notices: Int,
    onMenu: () -> Unit,
    onAi: () -> Unit,
    onNotifications: () -> Unit,
    onProfile: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onMenu) { Icon(Icons.Filled.Menu, "Menu", tint = Color.White) }
        // weight(1f) makes the app name take the leftover width, pushing the header actions to the
        // right edge.
        Text(stringResource(R.string.app_name), Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        // name is passed as firstName, so the avatar's fallback initials come from it.
        HeaderActions(onAi, onNotifications, notices, onProfile = onProfile, avatarUrl = avatar, firstName = name)
    }
}

/**
 * Assistant, optional help, notifications (with the unread count when above 0) and the profile
 * avatar, in white for a green header.
 */
@Composable
fun HeaderActions(
    openAi: () -> Unit,
    openNotifications: () -> Unit,
    unread: Int,
    onProfile: () -> Unit,
    aiTint: Color = Color.White,
    avatarUrl: String = "",
    firstName: String = "",
    onHelp: (() -> Unit)? = null,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = openAi) { Icon(Icons.Filled.AutoAwesome, "AI assistant", tint = aiTint) }
        // The help button exists only when a callback is given; otherwise the row has three
        // buttons.
        if (onHelp != null) IconButton(onClick = onHelp) { Icon(Icons.AutoMirrored.Outlined.HelpOutline, "Help", tint = Color.White) }
        IconButton(onClick = openNotifications) {
            Box {
                Icon(Icons.Outlined.Notifications, "Notifications", tint = Color.White)
                // The badge is anchored at the bell's top-right corner and shifted 8dp right and
                // 6dp up so it overlaps the edge; zero or negative counts show no badge.
                if (unread > 0) Box(Modifier.align(Alignment.TopEnd).offset(x = 8.dp, y = (-6).dp)) { Unread(unread) }
            }
        }
        // The semantics label names the button "Profile" for screen readers, since the avatar
        // inside carries only the person's name or initials.
        IconButton(onClick = onProfile, modifier = Modifier.semantics { contentDescription = "Profile" }) {
            Avatar(avatarUrl, firstName, 32.dp)
        }
    }
}

// ─── Listings ─────────────────────────────────────────────────────────────────

/**
 * Photo card of a listing: a tap opens it, the heart calls [onFav] only. [showBadge] shows the
 * listing's For Rent / For Sale badge on the photo; [dark] draws the card on forest green.
 */
@Composable
fun ListingCard(
    listing: Listing,
    onOpen: () -> Unit,
    onFav: () -> Unit,
    modifier: Modifier = Modifier,
    showBadge: Boolean = false,
    dark: Boolean = false,
) {
    val fg = if (dark) Color.White else Brand.Ink
    val sub = if (dark) Color.White.copy(alpha = 0.75f) else Brand.Muted
    // The whole card is clickable; the heart's IconButton handles its own taps, so pressing it
    // calls onFav without opening the listing.
    Surface(onClick = onOpen, modifier = modifier, shape = RoundedCornerShape(16.dp), color = if (dark) Brand.Forest else Brand.Card, shadowElevation = 1.dp) {
        Column {
            // The mint background shows whenever there is no cover or the photo has not loaded
            // yet.
            Box(Modifier.fillMaxWidth().height(160.dp).background(Brand.MintSoft)) {
                // Unlike Avatar and PropertyRow, the cover is passed to AsyncImage directly,
                // without img.
                if (listing.cover.isNotEmpty()) AsyncImage(listing.cover, listing.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // The scrim keeps the white price readable on any photo.
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(64.dp).background(Brand.Scrim))
                // priceText and periodText are joined with nothing between them, so any spacing
                // must come from the strings themselves.
                Text(
                    listing.priceText + listing.periodText, Modifier.align(Alignment.BottomStart).padding(12.dp),
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1,
                )
                // The first padding insets the badge 10dp from the photo's corner; the padding
                // after the background spaces the text inside the dark label.
                if (showBadge) Text(
                    listing.badge,
                    Modifier.align(Alignment.TopStart).padding(10.dp).background(Brand.Deep, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
                // Modifier order matters: the 6dp padding is outside, then the 36dp size, then the
                // white circle drawn behind the icon.
                IconButton(onClick = onFav, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(36.dp).background(Color.White.copy(alpha = 0.9f), CircleShape)) {
                    Icon(
                        if (listing.saved) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, "Favourite",
                        Modifier.size(20.dp), tint = if (listing.saved) Brand.Danger else Brand.Ink,
                    )
                }
            }
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, fill = false) lets a long title shrink and ellipsize to make room
                    // for the verified icon without stretching short titles, so the icon sits
                    // right after the text.
                    Text(listing.title, Modifier.weight(1f, fill = false), color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (listing.verified) Icon(Icons.Filled.Verified, "Verified", Modifier.padding(start = 4.dp).size(16.dp), tint = if (dark) Brand.Mint else Brand.Primary)
                }
                if (listing.area.isNotEmpty()) Text(listing.area, color = sub, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Only the known facts: "3 bed · 2 bath · 120 sqm", or fewer parts.
                val facts = listOfNotNull(
                    listing.bedrooms?.let { "$it bed" }, listing.bathrooms?.let { "$it bath" },
                    if (listing.size > 0) "${listing.size.toInt()} ${listing.sizeUnit}" else null,
                ).joinToString(" · ")
                // Only null bedrooms or bathrooms are dropped, so 0 still shows "0 bed"; size is
                // hidden at 0 or below and truncated otherwise, e.g. 120.7 shows "120".
                if (facts.isNotEmpty()) Text(facts, Modifier.padding(top = 4.dp), color = sub, fontSize = 12.sp)
            }
        }
    }
}

/** One of the account's properties as sent by the server (workspace): photo, title, price, status. */
@Composable
fun PropertyRow(l: JSONObject) {
    // status is read once and reused for the label text, its background and its colour.
    val status = l.str("status")
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)).background(Brand.MintSoft)) {
            // An empty result from img hides the photo and leaves the mint square.
            val cover = img(l.str("cover"))
            if (cover.isNotEmpty()) AsyncImage(cover, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(l.str("title").ifEmpty { "Untitled property" }, color = Brand.Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The 0.0 fallback makes a missing or non-numeric price display as zero, and a missing
            // currency falls back to "NGN".
            Text(money(l.optDouble("price", 0.0), l.str("currency").ifEmpty { "NGN" }), color = Brand.Primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            if (l.str("area").isNotEmpty()) Text(l.str("area"), color = Brand.Muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Only the exact value "published" gets the mint highlight; any other non-empty status is
        // muted, with just its first letter capitalised, e.g. "draft" shows "Draft".
        if (status.isNotEmpty()) Text(
            status.replaceFirstChar { it.uppercase() },
            Modifier.background(if (status == "published") Brand.MintSoft else Brand.Bg, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
            color = if (status == "published") Brand.Primary else Brand.Muted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
    }
}
