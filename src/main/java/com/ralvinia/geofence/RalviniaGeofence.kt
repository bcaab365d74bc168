package com.ralvinia.geofence

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralvinia.geofence.models.GeofenceRegion
import com.ralvinia.geofence.services.RalviniaGeofenceBroadcastReceiver

@Suppress("PrivatePropertyName")
class RalviniaGeofence(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext),
    ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * A promise of [requestAuthorization].
     */
    private var mRequestAuthorizationPromise: Promise? = null

    /**
     * The list of pending geofences that need to setup for monitoring.
     */
    private val mRequestingGeofences = ArrayList<GeofenceRegion>()

    /**
     * The list of geofences that are actively monitoring.
     */
    private val mActiveGeofences = ArrayList<GeofenceRegion>()

    /**
     * An instance of [GeofencingClient]
     */
    private val mClient = GeofencingClient(reactApplicationContext)

    /**
     * The receiver of transitions for this module, unregistered when its React instance is destroyed.
     */
    private val mTransitionReceiver = TransitionBroadcastReceiver()

    /**
     * A lazy [PendingIntent] for this geofencing client.
     */
    private val mTransitionIntent by lazy {
        val intent = Intent(reactApplicationContext, RalviniaGeofenceBroadcastReceiver::class.java)
        // Built once, on first use. The same instance is passed to addGeofences and to
        // removeGeofences(PendingIntent), so removal covers every geofence registered through it.
        PendingIntent.getBroadcast(reactApplicationContext, Constants.INTENT_TRANSITION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    init {
        // Listens for the local ACTION_UPDATE_GEOFENCES broadcast and forwards enter and exit
        // transitions to JavaScript.
        LocalBroadcastManager
                .getInstance(reactApplicationContext)
                .registerReceiver(mTransitionReceiver, IntentFilter(Constants.ACTION_UPDATE_GEOFENCES))

        // Load active geofence to list again if any geofence is already monitored.
        loadActiveGeofences()

        createGeofenceUpdateNotificationChannel()
    }

    /**
     * This module's name.
     */
    override fun getName() = Constants.PLUGIN_NAME

    override fun onCatalystInstanceDestroy() {
        LocalBroadcastManager.getInstance(reactApplicationContext).unregisterReceiver(mTransitionReceiver)
    }

    /**
     * A request that asks for the fine location permission.
     */
    @ReactMethod
    fun requestAuthorization(promise: Promise) {
        // The inline check lets this return leave requestAuthorization, so only one authorization
        // request can be pending and a second caller is rejected until the first settles.
        check(mRequestAuthorizationPromise == null) {
            rejectPromise(promise, R.string.error_method_is_using)
            return
        }

        // Checkpoint: There is no current activity to request the permission.
        if (currentActivity == null) {
            rejectPromise(promise, R.string.error_cannot_request_permission)
            return
        }

        // Checkpoint: The permissions have been granted before.
        if (isGrantedAccessFineLocation()) {
            // The result is always two booleans, and both mirror the fine-location grant.
            promise.resolve(getArrayResult(arrayListOf(true, true)))
            return
        }

        // Stored before any dialog or system prompt. onRequestPermissionsResult or the dialog's
        // negative button resolves it and resets it to null.
        mRequestAuthorizationPromise = promise

        // Shows the rationale dialog first when the system asks for one. Its positive button then
        // makes the same permission request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity!!, ACCESS_FINE_LOCATION)) {
            showPermissionDialog()
        }
        else {
            requestFineLocationPermission()
        }
    }

    /**
     * A monitoring request that a region will be monitored.
     */
    @ReactMethod
    fun monitorRegion(id: String, latitude: Double, longitude: Double, radius: Float, promise: Promise) {
        check(isGrantedAccessFineLocation()) {
            rejectPromise(promise, R.string.error_permission_denied)
            return
        }

        val geofence = GeofenceRegion.tryGetInstance(id, latitude, longitude, radius)

        check(geofence != null) {
            rejectPromise(promise, R.string.error_invalid_region_data)
            return
        }

        mRequestingGeofences.add(geofence!!)
        check(requestGeofences(promise)) { rejectPromise(promise, R.string.error_no_monitoring_geofences) }
    }

    /**
     * Stop monitoring the region with the given id.
     */
    @ReactMethod
    fun stopMonitorRegion(id: String, promise: Promise) {
        check(isGrantedAccessFineLocation()) {
            rejectPromise(promise, R.string.error_permission_denied)
            return
        }

        // The local list and saved preference change only after the client confirms removal. An id
        // absent from the active list is rejected.
        mActiveGeofences.firstOrNull { it.id == id }?.let { removingItem ->
            mClient.removeGeofences(listOf(id))
                    .addOnSuccessListener {
                        mActiveGeofences.remove(removingItem)
                        saveActiveGeofences()
                        promise.resolve(true)
                    }
                    .addOnFailureListener { exception ->
                        promise.reject(exception)
                    }
        } ?: rejectPromise(promise, R.string.error_region_not_found)
    }

    /**
     * Stop monitoring all regions.
     */
    @ReactMethod
    fun stopMonitorAllRegions(promise: Promise) {
        // Removal through the PendingIntent is not awaited. The local list and preference are
        // cleared and the promise resolves right away.
        clearActiveGeofence()
        saveActiveGeofences()
        promise.resolve(true)
    }

    /**
     * A request that asks for setting up monitoring regions.
     */
    @ReactMethod
    fun setMonitoringRegions(regions: ReadableArray, promise: Promise) {
        check(isGrantedAccessFineLocation()) {
            rejectPromise(promise, R.string.error_permission_denied)
            return
        }

        val requestingRegions = ArrayList<GeofenceRegion>()
        for (i in 0 until regions.size()) {
            // Entries that fail to parse are dropped without error.
            GeofenceRegion.tryGetInstance(regions.getMap(i))?.let { requestingRegions.add(it) }
        }

        // Appends to any regions still pending from earlier calls.
        mRequestingGeofences.addAll(requestingRegions)

        check(mRequestingGeofences.isNotEmpty()) {
            rejectPromise(promise, R.string.error_no_monitoring_geofences)
            return
        }

        // Existing geofences are removed first, so this call replaces the monitored set rather
        // than adding to it.
        clearActiveGeofence()

        requestGeofences(promise)
    }

    /**
     * This request asks for finding all current monitoring regions.
     */
    @ReactMethod
    fun getMonitoredRegions(promise: Promise) {
        val result = Arguments.createArray()

        for (region in mActiveGeofences) {
            result.pushMap(region.generateMap())
        }

        promise.resolve(result)
    }

    /**
     * A callback for receiving permission result.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Matches the request code passed in requestFineLocationPermission. Other codes are
        // ignored.
        if (requestCode == Constants.ASK_PERMISSION_REQUEST_CODE) {

            val accessFineLocationResult = grantResults[permissions
                    .indexOf(ACCESS_FINE_LOCATION)] == PackageManager.PERMISSION_GRANTED

            mRequestAuthorizationPromise!!.resolve(getArrayResult(arrayListOf(accessFineLocationResult, accessFineLocationResult)))

            mRequestAuthorizationPromise = null
        }
    }

    /**
     * Request to start listening for specific geofence events.
     */
    @SuppressLint("MissingPermission")
    private fun requestGeofences(promise: Promise): Boolean {
        if (mRequestingGeofences.isEmpty()) { return false }

        // At most GEOFENCES_LIMIT geofences are sent per request.
        val sentGeofences = mRequestingGeofences.take(Constants.GEOFENCES_LIMIT)

        mClient.addGeofences(createGeofenceRequest(sentGeofences), mTransitionIntent)
                .addOnSuccessListener {
                    // The regions sent join the active list and are saved before they leave the
                    // pending list. The promise resolves with all active regions, not only the new
                    // ones.
                    mActiveGeofences.addAll(sentGeofences)
                    saveActiveGeofences()
                    mRequestingGeofences.subList(0, sentGeofences.size).clear()
                    promise.resolve(getArrayResult(mActiveGeofences))
                }
                .addOnFailureListener { exception ->
                    exception.printStackTrace()
                    mRequestingGeofences.clear()
                    promise.reject(exception)
                }

        // True means the request was sent, not that it succeeded. The outcome reaches the caller
        // only through the promise.
        return true
    }

    /**
     * Verify whether a condition is true and run [failBody] if it fails.
     */
    private inline fun check(condition: Boolean, failBody: () -> Unit) {
        if (!condition) {
            failBody()
        }
    }

    /**
     * Whether the permission is granted, [ACCESS_FINE_LOCATION].
     */
    private fun isGrantedAccessFineLocation(): Boolean {
        return (PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(reactApplicationContext, ACCESS_FINE_LOCATION))
    }

    /**
     * Show a permission dialog using [AlertDialog].
     */
    private fun showPermissionDialog() {
        AlertDialog.Builder(currentActivity)
                .setTitle(R.string.dialog_request_auth_title)
                .setMessage(R.string.dialog_request_auth_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_request_auth_positive_button) { _, _ ->
                    requestFineLocationPermission()
                }
                .setNegativeButton(R.string.dialog_request_auth_negative_button) { _, _ ->
                    mRequestAuthorizationPromise!!.resolve(getArrayResult(arrayListOf(false, false)))

                    mRequestAuthorizationPromise = null
                }
                .show()
    }

    /**
     * Ask a current activity for requesting [ACCESS_FINE_LOCATION].
     */
    private fun requestFineLocationPermission() {
        // React Native's activity hands the result to this listener, and so to this module.
        (currentActivity as PermissionAwareActivity).requestPermissions(
                arrayOf(ACCESS_FINE_LOCATION),
                Constants.ASK_PERMISSION_REQUEST_CODE) { requestCode, permissions, grantResults ->
            onRequestPermissionsResult(requestCode, permissions, grantResults)
            true
        }
    }

    /**
     * Create a writable list of results for processing authorization.
     */
    private fun <T> getArrayResult(array: ArrayList<T>): WritableArray {
        // Only Boolean and GeofenceRegion elements are written; any other type is skipped.
        val result = Arguments.createArray()

        for (element in array) {
            // Boolean result
            // Region result
            if (element is Boolean) {
                result.pushBoolean(element)
            } else if (element is GeofenceRegion) {
                result.pushMap(element.generateMap())
            }
        }

        return result
    }

    /**
     * Create a geofence request for the given regions.
     */
    private fun createGeofenceRequest(regions: List<GeofenceRegion>): GeofencingRequest {
        val geofences = regions.map { it.generateGeofence() }

        return GeofencingRequest.Builder()
                .setInitialTrigger(Constants.NO_INITIAL_TRIGGER)
                .addGeofences(geofences)
                .build()
    }

    /**
     * Remove all things that related to active geofences.
     */
    private fun clearActiveGeofence() {
        mClient.removeGeofences(mTransitionIntent)
        mActiveGeofences.clear()
    }

    /**
     * A local broadcast receiver that listens to the event of the geofence transition.
     */
    inner class TransitionBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) { return }
            val bundle = intent.getBundleExtra(Constants.INTENT_BUNDLE_REGION_KEY)

            // The transition type is read from the event key of the INTENT_BUNDLE_REGION_KEY bundle.
            // Values other than EVENT_EXIT_REGION or EVENT_ENTER_REGION emit nothing.
            if (bundle.getString(GeofenceRegion.Key.Event) == Constants.EVENT_EXIT_REGION) {
                sendEvent(Constants.RCT_EVENT_EXIT_REGION, Arguments.fromBundle(bundle))
            } else if (bundle.getString(GeofenceRegion.Key.Event) == Constants.EVENT_ENTER_REGION) {
                sendEvent(Constants.RCT_EVENT_ENTER_REGION, Arguments.fromBundle(bundle))
            }
        }
    }

    /**
     * Send a React Native event.
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
    }

    /**
     * Load active geofence from shared preference and then set it in the list.
     */
    private fun loadActiveGeofences() {
        val preference = PreferenceManager.getDefaultSharedPreferences(reactApplicationContext)
        val jsonString = preference.getString(Constants.PREF_ACTIVE_GEOFENCES, "")

        // A missing or blank preference means nothing was saved yet.
        if (jsonString.isBlank()) { return }

        val listType = object : TypeToken<ArrayList<GeofenceRegion>>() {}.type

        mActiveGeofences.addAll(Gson().fromJson<ArrayList<GeofenceRegion>>(jsonString, listType))
    }

    /**
     * Save active geofences to a shared preference.
     */
    private fun saveActiveGeofences() {
        val preference = PreferenceManager.getDefaultSharedPreferences(reactApplicationContext).edit()

        // The whole list is stored as one JSON string that overwrites the previous one. apply()
        // writes asynchronously.
        preference.putString(Constants.PREF_ACTIVE_GEOFENCES, Gson().toJson(mActiveGeofences))

        preference.apply()
    }

    /**
     * Reject a promise with the string resource [resId] as message.
     */
    private fun rejectPromise(promise: Promise, resId: Int) {
        promise.reject(Throwable(reactApplicationContext.getString(resId)))
    }

    @SuppressLint("NewApi")
    private fun createGeofenceUpdateNotificationChannel() {
        // Notification channels exist only from API 26 (O), so earlier versions skip this.
        // Creating a channel with an existing id does not add a second one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { return }

        val channel = NotificationChannel(
                Constants.RCT_HEADLESS_NOTIFICATION_CHANNEL,
                reactApplicationContext.getString(R.string.notification_geofence_update_name),
                NotificationManager.IMPORTANCE_DEFAULT)

        (reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(channel)
    }
}
