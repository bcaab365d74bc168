/*
 * Receives geofence transition intents from Play services and forwards each triggering geofence to
 * JavaScript. Region details are looked up by request id in the JSON list stored in default shared
 * preferences under PREF_ACTIVE_GEOFENCES, and ids not found there are dropped. In the foreground
 * the region goes out as a local broadcast; otherwise a headless JS service is started with the
 * same bundle plus the event name. mContext is set at the top of onReceive and must be set before
 * any helper runs.
 */
package com.ralvinia.geofence.services

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.O
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralvinia.geofence.Constants.Companion.ACTION_UPDATE_GEOFENCES
import com.ralvinia.geofence.Constants.Companion.EVENT_ENTER_REGION
import com.ralvinia.geofence.Constants.Companion.EVENT_EXIT_REGION
import com.ralvinia.geofence.Constants.Companion.INTENT_BUNDLE_REGION_KEY
import com.ralvinia.geofence.Constants.Companion.INTENT_HEADLESS_EVENT_KEY
import com.ralvinia.geofence.Constants.Companion.PREF_ACTIVE_GEOFENCES
import com.ralvinia.geofence.Constants.Companion.RCT_HEADLESS_EVENT_REGION_CHANGED
import com.ralvinia.geofence.Constants.Companion.TAG
import com.ralvinia.geofence.R
import com.ralvinia.geofence.models.GeofenceRegion

class RalviniaGeofenceBroadcastReceiver : BroadcastReceiver() {
    /**
     * Holds the context of the current onReceive call and is read by every helper.
     */
    private lateinit var mContext: Context

    override fun onReceive(context: Context?, intent: Intent?) {
        // The !! throws if the system passes a null context.
        mContext = context!!

        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        // After logging the message for the error code, the method returns without notifying JS.
        if (geofencingEvent.hasError()) {
            when {
                geofencingEvent.errorCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> {
                    Log.e(TAG, mContext.getString(R.string.error_geofence_not_available))
                }
                geofencingEvent.errorCode == GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> {
                    Log.e(TAG, mContext.getString(R.string.error_too_many_geofences))
                }
                geofencingEvent.errorCode == GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> {
                    Log.e(TAG, mContext.getString(R.string.error_too_many_pending_intents))
                }
                else -> Log.e(TAG, mContext.getString(R.string.error_unknown))
            }

            return
        }

        Log.d(TAG, "Can captured Geofence")

        // One transition can report several geofences, so each is handled separately and the
        // foreground check is repeated for each one.
        for( geofence in geofencingEvent.triggeringGeofences){
            if(geofence != null){
                if(isAppOnForeground()){
                    handleForegroundProcess(geofencingEvent, geofence)
                }else {
                    handleBackgroundProcess(geofencingEvent, geofence)
                }
            }
        }
    }

    private fun isAppOnForeground(): Boolean {

        val activityManager = mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list is treated as being in the background.
        val processes = activityManager.runningAppProcesses ?: return false
        for (process in processes) {
            // Only IMPORTANCE_FOREGROUND counts, so a visible but not foreground process takes the
            // background path.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName == mContext.packageName
            ) {
                return true
            }
        }

        return false
    }

    private fun getActiveGeofences(): ArrayList<GeofenceRegion> {
        val result = arrayListOf<GeofenceRegion>()
        val prefString = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                PREF_ACTIVE_GEOFENCES, "")
        // A missing or blank entry gives an empty list, which makes both handlers return without
        // sending anything.
        if(prefString.isNotBlank()){
            // Anonymous subclass keeps the generic list type for Gson
            val listType = object : TypeToken<ArrayList<GeofenceRegion>>() {}.type
            result.addAll(Gson().fromJson<ArrayList<GeofenceRegion>>(prefString, listType))
        }

        return result
    }

    private fun handleForegroundProcess(geofencingEvent: GeofencingEvent, geofence: Geofence){
        val regionBundle = getRegionBundle(geofencingEvent, geofence)
        if(regionBundle != null) {
            // Receivers registered with LocalBroadcastManager for this action in the same process
            // get the region bundle.
            val intent = Intent(ACTION_UPDATE_GEOFENCES)
            intent.putExtra(INTENT_BUNDLE_REGION_KEY, regionBundle);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    private fun handleBackgroundProcess(geofencingEvent: GeofencingEvent, geofence: Geofence){
        val activeGeofences = getActiveGeofences()
        if(activeGeofences.isEmpty()){
            return
        }

        // The match is on request id, which generateGeofence sets to the region id; when ids
        // repeat, the first stored entry wins.
        val region = activeGeofences.firstOrNull { it.id == geofence.requestId }
        if(region != null){
            val serviceIntent = Intent(mContext, RalviniaGeofenceHeadlessJs::class.java).apply {
                val bundle =  Bundle().apply {
                    putString(GeofenceRegion.Key.ID, region.id)
                    putDouble(GeofenceRegion.Key.Latitude, region.latitude)
                    putDouble(GeofenceRegion.Key.Longitude, region.longitude)
                    putFloat(GeofenceRegion.Key.Radius, region.radius)
                    putString(GeofenceRegion.Key.Event, getTransitionEventName(geofencingEvent.geofenceTransition))
                }

                putExtra(INTENT_BUNDLE_REGION_KEY, bundle)
                putExtra(INTENT_HEADLESS_EVENT_KEY, RCT_HEADLESS_EVENT_REGION_CHANGED)
            }

            // From Android O a background start must use startForegroundService, and the service
            // then calls startForeground in its onCreate.
            if (SDK_INT >= O) {
                mContext.startForegroundService(serviceIntent);
            } else {
                mContext.startService(serviceIntent);
            }

            // Takes the headless task wake lock so the device stays awake while the JS task is
            // started.
            HeadlessJsTaskService.acquireWakeLockNow(mContext);
        }
    }

    /**
     * Builds the same region Bundle as the background path but without the headless event key, and
     * returns null when the list is empty or the id is unknown.
     */
    private fun getRegionBundle(geofencingEvent: GeofencingEvent, geofence: Geofence): Bundle? {
        val activeGeofences = getActiveGeofences()
        if(activeGeofences.isEmpty()){
            return null
        }

        val region = activeGeofences.firstOrNull { it.id == geofence.requestId }
        return if(region == null) {
            null
        } else Bundle().apply {
            putString(GeofenceRegion.Key.ID, region.id)
            putDouble(GeofenceRegion.Key.Latitude, region.latitude)
            putDouble(GeofenceRegion.Key.Longitude, region.longitude)
            putFloat(GeofenceRegion.Key.Radius, region.radius)
            putString(GeofenceRegion.Key.Event, getTransitionEventName(geofencingEvent.geofenceTransition))
        }
    }

    /**
     * Any transition value other than GEOFENCE_TRANSITION_ENTER maps to the exit event name.
     */
    private fun getTransitionEventName(transitionStatus: Int) = if(transitionStatus == Geofence.GEOFENCE_TRANSITION_ENTER) EVENT_ENTER_REGION else EVENT_EXIT_REGION
}
