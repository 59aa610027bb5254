/*
 * Renders the bold, brand-colored label for a toggle that shows or hides a route's turn-by-turn
 * directions, based on the shared showSteps state.
 */
package com.gallania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.DirectionsToggleLabel(
  route: RouteInfo,
  showSteps: MutableState<Boolean>,
) {
  // While collapsed, the label shows the step count, e.g. "(12 steps)" for a 12-step route.
  Text(
    if (showSteps.value) {
      "Hide turn-by-turn directions"
    } else {
      "Show turn-by-turn directions (${route.steps.size} steps)"
    },
    color = Brand.primary,
    fontWeight = FontWeight.Bold,
  )
}
