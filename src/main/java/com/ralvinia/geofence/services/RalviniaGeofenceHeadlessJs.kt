/*
 * Runs the onRegionChanged headless JS task when the receiver starts it while the app is in the
 * background. On Android O and later, onCreate first promotes the service to a foreground service
 * with a low-priority notification on RCT_HEADLESS_NOTIFICATION_CHANNEL, as startForegroundService
 * requires. getTaskConfig then turns the intent's region bundle into task arguments.
 */
package com.ralvinia.geofence.services

import android.content.Intent
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.O
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.ralvinia.geofence.Constants.Companion.INTENT_BUNDLE_REGION_KEY
import com.ralvinia.geofence.Constants.Companion.INTENT_HEADLESS_EVENT_KEY
import com.ralvinia.geofence.Constants.Companion.RCT_HEADLESS_DEFAULT_TIME
import com.ralvinia.geofence.Constants.Companion.RCT_HEADLESS_EVENT_REGION_CHANGED
import com.ralvinia.geofence.Constants.Companion.RCT_HEADLESS_NOTIFICATION_CHANNEL
import com.ralvinia.geofence.Constants.Companion.TAG
import com.ralvinia.geofence.R

class RalviniaGeofenceHeadlessJs : HeadlessJsTaskService() {
    companion object {
        /**
         * Notification id passed to startForeground, which must not be zero.
         */
        const val FOREGROUND_ID: Int = 1
    }

    override fun onCreate() {
        super.onCreate()
        if (SDK_INT >= O) {
            val notification = NotificationCompat.Builder(this, RCT_HEADLESS_NOTIFICATION_CHANNEL)
                    .setContentTitle(applicationContext.getString(R.string.notification_geofence_update_title))
                    .setContentText(applicationContext.getString(R.string.notification_geofence_update_content))
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setColor(resources.getColor(R.color.noti_icon))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build()

            startForeground(FOREGROUND_ID, notification)
        }
    }

    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
        if (intent != null) {
            // Only the onRegionChanged key is handled; any other or missing key is logged and null
            // is returned, so no task starts.
            when (intent.getStringExtra(INTENT_HEADLESS_EVENT_KEY)) {
                RCT_HEADLESS_EVENT_REGION_CHANGED -> return HeadlessJsTaskConfig(
                        RCT_HEADLESS_EVENT_REGION_CHANGED,
                        Arguments.fromBundle(intent.getBundleExtra(INTENT_BUNDLE_REGION_KEY)),
                        RCT_HEADLESS_DEFAULT_TIME, true)
                else -> Log.d(TAG, "Event Key is not found.");
            }
        }

        return null
    }
}
