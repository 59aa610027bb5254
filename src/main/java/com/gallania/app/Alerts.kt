package com.gallania.app

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * System notifications while signed in: each new unread notification once, and a line when the
 * unread message count rises. [setup] starts polling every [every] ms; [stop] ends it and clears
 * what was posted.
 */
object Alerts {
    private const val CHANNEL = "alerts"
    var every = 60_000L
    private var job: Job? = null
    private val posted = mutableSetOf<Int>()
    private var unread = 0

    fun setup(ctx: Context) {
        val app = ctx.applicationContext
        NotificationManagerCompat.from(app).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Messages and updates").build())
        if (job?.isActive == true) return
        job = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                // A failed round (offline, session gone) is tried again on the next one.
                runCatching { check(app) }
                delay(every)
            }
        }
    }

    /** One polling round. */
    fun check(ctx: Context) {
        val session = Session(ctx)
        if (!session.signedIn()) return
        val repo = Repo(session)
        val notices = repo.notifications()
        val count = repo.home().optJSONObject("kpi")?.optInt("unread_messages") ?: 0
        synchronized(this) {
            // Signed out while the round was on the network: post nothing.
            if (!session.signedIn()) return
            for (n in notices) {
                if (n.read || !posted.add(n.id)) continue
                post(ctx, "notice", n.id, n.title, n.body)
            }
            if (count > unread) post(ctx, "messages", 0, "New messages", "You have $count unread message(s).")
            unread = count
        }
    }

    fun stop(ctx: Context) = synchronized(this) {
        job?.cancel()
        job = null
        posted.clear()
        unread = 0
        NotificationManagerCompat.from(ctx).cancelAll()
    }

    private fun post(ctx: Context, tag: String, id: Int, title: String, text: String) {
        // A tap opens the app.
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?.let { PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Without the POST_NOTIFICATIONS permission the system drops it.
        try { NotificationManagerCompat.from(ctx).notify(tag, id, n) } catch (_: SecurityException) {}
    }
}
