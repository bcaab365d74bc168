/*
 * Sets up a React Native app whose host supplies only the geofence package, plus an activity, and
 * then drives the module from start to finish under Robolectric, printing each result.
 * ExampleApp.start builds a JavaScriptSide and pulls the one native module out of the package
 * list. run then walks through the flow in order: permission (a rationale denial, then a grant
 * through the activity), adding and removing regions, a restart, a transition in the foreground
 * and one in the background, a geofencing error, and clearing. The shadow geofencing client keeps
 * its geofences across the restart, so the new module and the transitions both see the regions
 * added before it.
 */
package com.ralvinia.geofence.example

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Application
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import com.facebook.react.ReactActivity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.ralvinia.geofence.Constants
import com.ralvinia.geofence.RalviniaGeofence
import com.ralvinia.geofence.RalviniaGeofencePackage
import com.ralvinia.geofence.services.RalviniaGeofenceHeadlessJs
import com.ralvinia.geofence.stubs.JavaScriptSide
import com.ralvinia.geofence.stubs.JsPromise
import com.ralvinia.geofence.stubs.ShadowGeofencingClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** The React Native app that loads the module: its host lists the module's package. */
class ExampleApp : Application(), ReactApplication {
    /**
     * The package list holds only RalviniaGeofencePackage, and start depends on that list
     * producing exactly one native module.
     */
    private val host = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport() = false
        public override fun getPackages(): List<ReactPackage> = listOf(RalviniaGeofencePackage())
    }

    override fun getReactNativeHost() = host

    /** React Native's start: a React context with the JavaScript side, and each package's modules in it. */
    fun start(): Pair<JavaScriptSide, RalviniaGeofence> {
        val javaScript = JavaScriptSide(this)
        // single() throws if the packages yield zero modules or more than one. Each call builds a
        // new context and module, so calling start a second time acts as an app restart.
        return javaScript to host.packages.flatMap { it.createNativeModules(javaScript.context) }.single() as RalviniaGeofence
    }
}

/** The app's activity, with no main component: React Native's own ReactActivity does the rest. */
class ExampleActivity : ReactActivity()

/** Calls each method of the module as JavaScript would, and delivers each kind of transition. Run: mvn -B test -Dtest=GeofenceExample */
@RunWith(RobolectricTestRunner::class)
class GeofenceExample {
    private val app = RuntimeEnvironment.getApplication() as ExampleApp

    /**
     * JsPromise.of runs the method and then idles the main looper, so the printed text is the
     * settled result, or "pending" if nothing settled it.
     */
    private fun call(label: String, method: (Promise) -> Unit) = println("$label: ${JsPromise.of(method)}")

    private fun region(id: String, latitude: Double, longitude: Double, radius: Double) = JavaOnlyMap.of(
            "id", id, "latitude", latitude, "longitude", longitude, "radius", radius)

    @Test
    fun run() {
        // This is a var because the restart further down swaps in a new context and module.
        var (javaScript, module) = app.start()
        println("load: module ${module.name}, view managers ${RalviniaGeofencePackage().createViewManagers(javaScript.context)}")

        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        // Giving the context a current activity lets requestAuthorization ask for permission;
        // without one the module rejects.
        javaScript.context.onHostResume(activity.get())
        // With the rationale flag set, the module shows a dialog instead of asking at once.
        // Pressing its negative button and idling the looper settles the promise with a denial.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        val denied = JsPromise().also { module.requestAuthorization(it) }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("requestAuthorization, rationale denied: $denied")
        // With the rationale flag cleared, the second request goes straight to the activity's
        // permission request, which the next println shows.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false)
        val granted = JsPromise().also { module.requestAuthorization(it) }
        println("requestAuthorization asks for ${shadowOf(activity.get()).lastRequestedPermission.requestedPermissions.toList()}")
        // The permission is granted in the shadow before the result is delivered, so any check
        // made while handling the result finds it granted. Pause and resume bracket the result the
        // way they do around a system permission dialog.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        activity.pause()
        activity.get().onRequestPermissionsResult(Constants.ASK_PERMISSION_REQUEST_CODE, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_GRANTED))
        activity.resume()
        println("requestAuthorization, granted: $granted")

        call("monitorRegion home") { module.monitorRegion("home", 48.8584, 2.2945, 150f, it) }
        // A blank id gives no valid region, so this call rejects.
        call("monitorRegion with a blank id") { module.monitorRegion(" ", 48.8584, 2.2945, 150f, it) }
        // The region with an empty id is dropped, and the promise resolves with the other two
        // valid regions.
        call("setMonitoringRegions office, park and a blank id") {
            module.setMonitoringRegions(JavaOnlyArray.of(region("office", 48.8606, 2.3376, 200.0),
                    region("park", 48.8462, 2.3372, 300.0), region("", 1.0, 1.0, 10.0)), it)
        }
        call("getMonitoredRegions") { module.getMonitoredRegions(it) }
        call("stopMonitorRegion park") { module.stopMonitorRegion("park", it) }
        // An id that is not monitored rejects.
        call("stopMonitorRegion nowhere") { module.stopMonitorRegion("nowhere", it) }
        // The module's add and remove calls have already changed the shadow's keys.
        println("location service monitors ${ShadowGeofencingClient.geofences.keys}")

        // The shadow is not reset here, so its geofences and PendingIntent survive, and the new
        // module reads back the regions saved before.
        app.start().let { javaScript = it.first; module = it.second }
        call("after a restart, getMonitoredRegions") { module.getMonitoredRegions(it) }

        // Sending the PendingIntent reaches the receiver. With the app in the foreground it emits
        // an event that the new JavaScriptSide records.
        ShadowGeofencingClient.deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "office")
        println("entering office in the foreground, JS gets ${javaScript.calls}")

        // An empty process list makes the app look like it is not in the foreground, so the exit
        // below starts a service instead of emitting an event.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        ShadowGeofencingClient.deliverTransition(Geofence.GEOFENCE_TRANSITION_EXIT, "office")
        val started = shadowOf(app).nextStartedService
        // nextStartedService is the intent the receiver started. Creating and starting the service
        // runs its task, which the shadow hands to JavaScriptSide.running, the most recent
        // context.
        val service = Robolectric.buildService(RalviniaGeofenceHeadlessJs::class.java, started).create().startCommand(0, 1)
        println("leaving office in the background starts ${started.component?.shortClassName}, notification " +
                "\"${shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title")}\", JS gets ${javaScript.calls.last()}")

        // No service is started for this; the receiver only logs a message under Constants.TAG,
        // and the last entry is printed.
        ShadowGeofencingClient.deliverError(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)
        println("a geofencing error logs \"${ShadowLog.getLogsForTag(Constants.TAG).last().msg}\"")

        call("stopMonitorAllRegions") { module.stopMonitorAllRegions(it) }
        // Once everything has been stopped, this resolves an empty array.
        call("then getMonitoredRegions") { module.getMonitoredRegions(it) }
    }
}
