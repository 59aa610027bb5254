/*
 * Builds a Compose card for one locally stored draft by mapping its state string to a badge,
 * status line, accent colour and action label. It hands these, with the first photo as thumbnail,
 * to DraftShell, whose trailing lambda supplies the overflow menu. The menu hides Edit and Delete
 * while the draft is sending, and offers sync only in the draft, queued and failed states.
 */
package com.gallania.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import java.io.File

// Card for a draft kept on the device: photo, sync status, progress and the overflow menu of draft actions.
@Composable
fun LocalDraftCard(
    d: Draft,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onDuplicate: () -> Unit,
    onPreview: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onSend: () -> Unit
) {
    val progress = progressOf(d)
    // Any state not listed here, including "draft", falls to the "Draft" badge.
    val (badge, badgeColor) = when (d.state) {
        "sending" -> "Syncing" to Color(0xFFDDEBFF)
        "queued" -> "Waiting to sync" to Color(0xFFDDEBFF)
        "failed" -> "Failed" to Color(0xFFFFDADA)
        else -> "Draft" to Color(0xFFFFE3A3)
    }
    DraftShell(
        d.title,
        badge,
        badgeColor,
        "Last edited " + ago(d.updated),
        d.photos.size,
        {
            // With no photos the thumbnail slot stays empty; only the first path is loaded, read
            // as a local file.
            if (d.photos.isNotEmpty()) {
                AsyncImage(
                    model = File(d.photos.first()),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        },
        progress,
        if (d.state == "draft") "Saved on this phone only." else statusText(d),
        if (d.state == "failed") Brand.danger else Brand.muted,
        if (d.state == "failed") "Fix and retry" else "Continue editing",
        onOpen
    ) {
        if (d.state != "sending") {
            MenuItem({ Text("Edit") }, { onEdit() })
        }
        MenuItem({ Text("Preview") }, { onPreview() })
        MenuItem({ Text("Duplicate") }, { onDuplicate() })
        MenuItem({ Text("Rename") }, { onRename() })
        if (d.state == "draft" || d.state == "failed" || d.state == "queued") {
            // Failed drafts read "Retry sync" while draft and queued read "Sync now"; both call
            // onSend.
            MenuItem({ Text(if (d.state == "failed") "Retry sync" else "Sync now") }, { onSend() })
        }
        if (d.state != "sending") {
            MenuItem({ Text("Delete") }, { onDelete() })
        }
    }
}
