/*
 * Pairs an icon and label with an action that receives two string-taking callbacks.
 */
package com.gallania.app

import androidx.compose.ui.graphics.vector.ImageVector

internal class Cat(
    val icon: ImageVector,
    val label: String,
    val go: ((String, String, String) -> Unit, (String, String) -> Unit) -> Unit,
)
