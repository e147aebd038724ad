/*
 * Base for an ongoing custom-layout notification. Subclasses supply the RemoteViews and the tap
 * PendingIntent. show ensures the low-importance channel exists and then posts under one fixed id.
 * Every subclass therefore replaces the same notification instead of adding another.
 */
package com.elmemex.base.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.widget.RemoteViews

abstract class BaseNotification(val context: Context) {

    abstract fun getRemoteViews(): RemoteViews

    abstract fun getPendingIntent(): PendingIntent

    fun show() {
        // Android O and later require a channel. Creating one with an existing id does not change
        // its importance, so repeating this on every show is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val name = context.applicationInfo.loadLabel(context.packageManager)
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Uses the launcher icon as the small icon. The notification is ongoing, so the user
        // cannot swipe it away.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setCustomContentView(getRemoteViews())
            .setContentIntent(getPendingIntent())
            .setOngoing(true)
            .build()
        // The fixed id makes each show update the one posted notification.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    private companion object {
        const val CHANNEL_ID = "base_notification"
        const val NOTIFICATION_ID = 1
    }
}
