/*
 * Renders one row of the message list by index: a centered day pill when the message starts a new
 * day, then a bubble aligned and colored by whether the message is the user's own. The row needs
 * the whole list because the divider choice compares this message's day label with the previous
 * one's. The bubble shows an attachment (an image thumbnail or an underlined file name), the body
 * and the time. Tapping the attachment passes its string and the stored context to openInBrowser.
 */
package com.gallania.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Renders ONE item of the messages LazyColumn: optional day-group pill + message bubble.
class MessageListItem(
    private val msgs: List<Msg>,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val m = msgs[i]
        val day = dayLabel(m.createdAt)
        // The first item always gets a divider, and the short-circuit || reads msgs[i - 1] only
        // when i > 0. Example: three messages labelled A, A, B show pills above items 0 and 2
        // only.
        val needDivider = i == 0 || day != dayLabel(msgs[i - 1].createdAt)
        Column {
            if (needDivider) {
                Box(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    androidx.compose.material3.Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Brand.mintSoft,
                    ) {
                        DayLabelContent(day)
                    }
                }
            }
            androidx.compose.foundation.layout.Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The corner nearest the sender's side is squared to 4.dp: bottom-end for own
                // messages, bottom-start for others. Width is capped at 290.dp.
                androidx.compose.material3.Surface(
                    modifier = Modifier.widthIn(max = 290.dp),
                    shape = RoundedCornerShape(
                        topStart = 18.dp, topEnd = 18.dp,
                        bottomEnd = if (m.mine) 4.dp else 18.dp,
                        bottomStart = if (m.mine) 18.dp else 4.dp,
                    ),
                    color = if (m.mine) Brand.primary else Color.White,
                    shadowElevation = 1.dp,
                ) {
                    MessageBubbleContent(m, ctx)
                }
            }
        }
    }
}

@Composable
private fun DayLabelContent(day: String) {
    androidx.compose.material3.Text(day, Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = Brand.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

/** Attachment (a photo, or a file link), text and time; a tap on the attachment opens it. */
@Composable
private fun MessageBubbleContent(m: Msg, ctx: Context) {
    // White text goes on own primary-colored bubbles and ink text on white ones. The time reuses
    // this color at 70% alpha.
    val fg = if (m.mine) Color.White else Brand.ink
    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
        if (m.attachment.isNotEmpty()) {
            // attType "image" draws a 200.dp clipped thumbnail. Any other type shows a paper clip
            // and the text after the last '/', e.g. "files/report.pdf" shows "report.pdf".
            if (m.attType == "image") AsyncImage(m.attachment, "Photo",
                Modifier.size(200.dp).clip(RoundedCornerShape(12.dp)).clickable { openInBrowser(ctx, m.attachment) })
            else androidx.compose.material3.Text("📎 " + m.attachment.substringAfterLast('/'),
                Modifier.clickable { openInBrowser(ctx, m.attachment) },
                color = fg, fontSize = 14.sp, textDecoration = TextDecoration.Underline)
        }
        if (m.body.isNotEmpty()) androidx.compose.material3.Text(m.body, color = fg, fontSize = 15.sp)
        // "2025-06-10 09:12:00" shows "09:12".
        androidx.compose.material3.Text(m.createdAt.drop(11).take(5), Modifier.align(Alignment.End),
            color = fg.copy(alpha = 0.7f), fontSize = 10.sp)
    }
}
