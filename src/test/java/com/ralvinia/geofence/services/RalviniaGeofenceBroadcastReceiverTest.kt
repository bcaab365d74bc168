/*
 * Tests what happens when the location service delivers a transition or an error to the receiver.
 * In the foreground a transition becomes an RCTDeviceEventEmitter event. In the background it
 * starts RalviniaGeofenceHeadlessJs, which shows a foreground notification and runs the
 * onRegionChanged task until it times out. Errors are logged and start nothing. A trigger for an
 * id missing from the module's stored regions, or an intent with another event key value, reaches
 * JavaScript in no way. Every test starts with home and office monitored.
 */
package com.ralvinia.geofence.services

import android.app.ActivityManager
import android.content.Intent
import android.os.Looper
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.ralvinia.geofence.Constants
import com.ralvinia.geofence.ModuleTest
import com.ralvinia.geofence.R
import com.ralvinia.geofence.stubs.JsPromise
import com.ralvinia.geofence.stubs.ShadowGeofencingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

class RalviniaGeofenceBroadcastReceiverTest : ModuleTest() {
    @Before
    fun monitor() {
        JsPromise.of { module.setMonitoringRegions(regions(home, office), it) }
    }

    /**
     * An empty process list makes the app look like it is not in the foreground, so the receiver
     * chooses the service path.
     */
    private fun toBackground() = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())

    /**
     * The expected payload is the office map with an "event" entry added.
     */
    private fun regionData(event: String) = office.generateMap().apply { putString("event", event) }

    private fun startService(intent: Intent) = Robolectric.buildService(RalviniaGeofenceHeadlessJs::class.java, intent).create().startCommand(0, 1)

    @Test
    fun inTheForegroundATransitionIsAJsEvent() {
        ShadowGeofencingClient.deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "office")
        ShadowGeofencingClient.deliverTransition(Geofence.GEOFENCE_TRANSITION_DWELL, "office")
        // Enter is expected as onEnterRegion with "enter". The dwell transition is expected as
        // onExitRegion with "exit".
        assertEquals(listOf(
                "RCTDeviceEventEmitter.emit" to listOf("onEnterRegion", regionData("enter")),
                "RCTDeviceEventEmitter.emit" to listOf("onExitRegion", regionData("exit"))), javaScript.calls)
    }

    @Test
    fun inTheBackgroundATransitionStartsTheHeadlessTask() {
        toBackground()
        ShadowGeofencingClient.deliverTransition(Geofence.GEOFENCE_TRANSITION_EXIT, "office")
        // The task is allowed to run while the React context is resumed.
        javaScript.context.onHostResume(null)
        // The started intent is the one the receiver made; starting the service runs the shadowed
        // startTask on the current context.
        val service = startService(shadowOf(app).nextStartedService)

        assertEquals(app.getString(R.string.notification_geofence_update_title),
                shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))
        // The first argument is the task id, which is used below to check the task's lifetime. The
        // rest are the task name and the payload.
        val (call, args) = javaScript.calls.single()
        assertEquals("AppRegistry.startHeadlessTask", call)
        assertEquals(listOf("onRegionChanged", regionData("exit")), args.drop(1))

        val tasks = HeadlessJsTaskContext.getInstance(javaScript.context)
        // The task is still running 1 ms before Constants.RCT_HEADLESS_DEFAULT_TIME and has
        // stopped once that time is reached, so it ends on its timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.RCT_HEADLESS_DEFAULT_TIME - 1))
        assertTrue(tasks.isTaskRunning(args[0] as Int))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(false, tasks.isTaskRunning(args[0] as Int))
    }

    @Test
    fun aGeofencingErrorIsLoggedAndDeliversNothing() {
        toBackground()
        // Each error code has its own message, and the newest log under Constants.TAG must equal
        // the message for that code.
        mapOf(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE to R.string.error_geofence_not_available,
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES to R.string.error_too_many_geofences,
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS to R.string.error_too_many_pending_intents,
                GeofenceStatusCodes.ERROR to R.string.error_unknown).forEach { (code, message) ->
            ShadowGeofencingClient.deliverError(code)
            assertEquals(app.getString(message), ShadowLog.getLogsForTag(Constants.TAG).last().msg)
        }
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aTriggerWhoseIdIsNotStoredDeliversNothing() {
        // This leaves only home stored, then adds office back to the shadow alone. Office still
        // triggers, but the module no longer holds it.
        JsPromise.of { module.setMonitoringRegions(regions(home), it) }
        ShadowGeofencingClient.geofences["office"] = office.generateGeofence()
        ShadowGeofencingClient.deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "office")
        toBackground()
        ShadowGeofencingClient.deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "office")
        // Neither the foreground trigger nor the background one emits an event or starts a
        // service.
        assertEquals(emptyList<Any>(), javaScript.calls)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun anIntentWithoutTheRegionChangedKeyStartsNoTask() {
        // The service ignores an intent whose event key holds another value and starts no task.
        startService(Intent(app, RalviniaGeofenceHeadlessJs::class.java).putExtra(Constants.INTENT_HEADLESS_EVENT_KEY, "other"))
        assertEquals(emptyList<Any>(), javaScript.calls)
    }
}
