/*
 * Supplies the app's Material colour scheme: LsColors maps Brand tokens onto light-scheme roles,
 * and LsTheme wraps content in MaterialTheme with that scheme. Roles not set here keep the
 * library's light defaults.
 */
package com.gallania.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Light Material scheme built from the Brand tokens, so library widgets match the screens.
private val LsColors = lightColorScheme(
    primary = Brand.Primary,
    onPrimary = Color.White,
    primaryContainer = Brand.MintSoft,
    onPrimaryContainer = Brand.Deep,
    secondary = Brand.Forest,
    onSecondary = Color.White,
    tertiary = Brand.Gold,
    onTertiary = Brand.Ink,
    background = Brand.Bg,
    onBackground = Brand.Ink,
    surface = Brand.Card,
    onSurface = Brand.Ink,
    onSurfaceVariant = Brand.Muted,
    outline = Brand.Line,
    error = Brand.Danger,
    onError = Color.White,
)

/**
 * Library components inside content read these colours through MaterialTheme; anything composed
 * outside LsTheme gets the library defaults instead.
 */
@Composable
fun LsTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LsColors, content = content)
}
