package com.gallania.app

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Design tokens — the app's own palette and gradients.
 */
internal object Brand {
    // Forest ramp
    val Deep = Color(0xFF05342B)
    val Forest = Color(0xFF0A4D3C)
    val Primary = Color(0xFF0E7C56)
    val PrimaryDark = Color(0xFF0A5E42)
    val Mint = Color(0xFF22D3A0)
    val MintSoft = Color(0xFFE3F6EE)
    val Gold = Color(0xFFF5B82E)

    // Surfaces
    val Bg = Color(0xFFF4F7F6)
    val Card = Color.White
    val Ink = Color(0xFF10231D)
    val Muted = Color(0xFF6B7C75)
    val Line = Color(0xFFE3EAE7)
    val Danger = Color(0xFFD64545)
    val Violet = Color(0xFF7C5CE0)

    /**
     * Three stops, top to bottom, ending on the same colour as Deep.
     */
    val Hero = Brush.verticalGradient(listOf(Color(0xFF063B30), Color(0xFF0A5B45), Color(0xFF05342B)))
    val Header = Brush.horizontalGradient(listOf(Color(0xFF05342B), Color(0xFF0A4D3C)))
    val Cta = Brush.horizontalGradient(listOf(Color(0xFF0E7C56), Color(0xFF16A06E)))
    /**
     * Runs from fully clear at the top to 0xCC alpha (about 80%) black at the bottom.
     */
    val Scrim = Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000)))
}
