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

    // The screens read the tokens in camelCase (the getters get other JVM names only so they don't
    // clash with the PascalCase ones), plus a few roles of their own.
    @get:JvmName("deep_") val deep = Deep; @get:JvmName("forest_") val forest = Forest; @get:JvmName("primary_") val primary = Primary
    @get:JvmName("mint_") val mint = Mint; @get:JvmName("mintSoft_") val mintSoft = MintSoft; @get:JvmName("gold_") val gold = Gold
    @get:JvmName("bg_") val bg = Bg; @get:JvmName("ink_") val ink = Ink; @get:JvmName("muted_") val muted = Muted
    @get:JvmName("line_") val line = Line; @get:JvmName("danger_") val danger = Danger; @get:JvmName("violet_") val violet = Violet
    val brand700 = PrimaryDark; val green = Primary; val greenSoft = MintSoft; val earn = Primary; val rule = Line; val chipBg = MintSoft
    val ink2 = Color(0xFF3B4F47); val teal = Color(0xFF0F766E); val okText = Color(0xFF1A7F45); val progress = Color(0xFF2F6BD8)
    val yellow = Color(0xFFFFD54A); val navy = Color(0xFF0F2540)

    /**
     * Three stops, top to bottom, ending on the same colour as Deep.
     */
    val Hero = Brush.verticalGradient(listOf(Color(0xFF063B30), Color(0xFF0A5B45), Deep))
    val Header = Brush.horizontalGradient(listOf(Deep, Forest))
    val Cta = Brush.horizontalGradient(listOf(Primary, Color(0xFF16A06E)))
    /**
     * Runs from fully clear at the top to 0xCC alpha (about 80%) black at the bottom.
     */
    val Scrim = Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000)))
}
