package com.gallania.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Renders ONE item of the messages LazyColumn: optional day-group pill + message bubble.
class MessageListItem(
    private val msgs: List<Msg>,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into msgs; each call renders exactly this one message.
        val m = msgs[i]
        val day = dayLabel(m.createdAt)
        // i == 0 short-circuits, so msgs[i - 1] is only read when i > 0. The pill appears whenever
        // the day label changes, so same-day messages must sit next to each other in msgs.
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
            // Own messages align to the end edge and others' to the start.
            androidx.compose.foundation.layout.Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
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
