/*
 * Shows two equal-width shortcut tiles in one lazy list row: one resumes a draft and the other
 * starts from a template. The component holds no state, and each tile only forwards its click to
 * the matching callback from the caller.
 */
package com.gallania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.ShortcutBar(
    draftTitle: String?,
    onTemplates: () -> Unit,
    onContinueDraft: () -> Unit
) {
    // A null draftTitle falls back to the fixed prompt text, so the Continue tile still shows and
    // still calls onContinueDraft when there is no title.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // draftTitle is the title of the draft Continue opens, when there is one.
        Shortcut(Icons.Outlined.EditNote, "Continue Draft", draftTitle ?: "Resume an unfinished property.", Modifier.weight(1f)) { onContinueDraft() }
        Shortcut(Icons.Outlined.Layers, "Use Template", "Start with a saved property template.", Modifier.weight(1f)) { onTemplates() }
    }
}
