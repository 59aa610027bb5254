/*
 * Steps through the entries in STEPS over the hero background, one title and line per screen. A
 * remembered step index drives the text, the dot indicator and the button label, and Next advances
 * it. Skip and "Get started" both call onDone, and what follows is left to the caller.
 */
package com.gallania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Title and line of each onboarding step.
private val STEPS = listOf(
    "Find your next home" to "Browse homes to rent or buy across Lagos, Abuja, Port Harcourt and Accra.",
    "Talk to owners directly" to "Send an enquiry and chat with owners and agents in one place.",
    "List your property" to "Create a listing in minutes, even offline, and manage tenants and rent.",
)

/** A few steps on the hero gradient; "Get started" on the last one (or Skip) calls [onDone]. */
@Composable
fun Onboarding(onDone: () -> Unit) {
    // Held with remember, so the index survives recomposition but starts again at 0 whenever
    // Onboarding is newly composed.
    var step by remember { mutableIntStateOf(0) }
    // With the three entries in STEPS, this is true only at index 2. It hides Skip and switches
    // the button's label and action.
    val last = step == STEPS.lastIndex
    StatusBar(true)
    Column(Modifier.fillMaxSize().background(Brand.Hero).statusBarsPadding().navigationBarsPadding().padding(24.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Skip is left out on the last step, where "Get started" already calls onDone.
            if (!last) TextButton(onClick = onDone) { Text("Skip", color = Color.White.copy(alpha = 0.8f)) }
        }
        // The weighted spacer pushes the text, dots and button down to the bottom of the column.
        Spacer(Modifier.weight(1f))
        Text(STEPS[step].first, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 36.sp)
        Text(STEPS[step].second, Modifier.padding(top = 12.dp), color = Color.White.copy(alpha = 0.8f), fontSize = 16.sp, lineHeight = 22.sp)
        Row(Modifier.padding(vertical = 28.dp)) {
            // The current step's dot is 22 dp wide and the others 8 dp, so position shows as a
            // pill among dots.
            STEPS.indices.forEach { i ->
                Box(Modifier.padding(end = 6.dp).size(if (i == step) 22.dp else 8.dp, 8.dp).background(if (i == step) Brand.Mint else Color.White.copy(alpha = 0.35f), CircleShape))
            }
        }
        // step is incremented only while not last, so STEPS[step] stays in range: 0 goes to 1,
        // then 2, and the next tap calls onDone.
        PrimaryButton(if (last) "Get started" else "Next", { if (last) onDone() else step++ }, Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
    }
}
