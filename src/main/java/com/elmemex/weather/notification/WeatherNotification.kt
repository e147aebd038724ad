/*
 * Fills the notification_weather layout from a NotifcationBean and makes a tap open the home
 * activity, through two overrides of BaseNotification.
 */
package com.elmemex.weather.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.elmemex.base.ActivityList
import com.elmemex.base.notification.BaseNotification
import com.elmemex.weather.R

class WeatherNotification(context: Context, val notificationBean: NotifcationBean) :
    BaseNotification(context) {

    override fun getRemoteViews(): RemoteViews {
        // The views are rebuilt from the bean on each call, so a later bean change shows only when
        // this runs again.
        val views = RemoteViews(context.packageName, R.layout.notification_weather)
        views.setImageViewResource(R.id.icon, notificationBean.srcId)
        views.setTextViewText(R.id.wenDu, notificationBean.wendu)
        views.setTextViewText(R.id.wenDuInterval, notificationBean.wenduInterval)
        views.setTextViewText(R.id.weather, notificationBean.weather)
        views.setTextViewText(R.id.air, notificationBean.air)
        views.setTextViewText(R.id.local, notificationBean.local)
        return views
    }

    override fun getPendingIntent(): PendingIntent {
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls match one PendingIntent and
        // update it rather than add another.
        return PendingIntent.getActivity(
            context,
            0,
            Intent(context, ActivityList.HomeActivity.cls),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
