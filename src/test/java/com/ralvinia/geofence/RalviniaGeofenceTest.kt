/*
 * Tests each public method of the module against the shadow geofencing client. Every
 * region-changing call is checked two ways: the value it resolves with, and the keys left in
 * ShadowGeofencingClient.geofences. Each method is also tested for its rejections: an invalid
 * region, an unknown id, no valid regions, no permission, no activity, and a request already
 * pending. The last test shows that a module created later reads the regions a previous module
 * saved.
 */
package com.ralvinia.geofence

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlertDialog
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.ralvinia.geofence.example.ExampleActivity
import com.ralvinia.geofence.models.GeofenceRegion
import com.ralvinia.geofence.stubs.JsPromise
import com.ralvinia.geofence.stubs.ShadowGeofencingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Drives each module method through JsPromise and checks the value it resolves, or the string
 * resource it rejects with.
 */
class RalviniaGeofenceTest : ModuleTest() {
    /**
     * The lazy activity is built only when a test first uses it. Until onHostResume, the context
     * has no current activity.
     */
    private val activity by lazy { Robolectric.buildActivity(ExampleActivity::class.java).setup() }

    /**
     * Denying the permission forces the module to ask, or to show a rationale, instead of
     * resolving at once, so the returned promise is pending.
     */
    private fun askWithActivity(): JsPromise {
        javaScript.context.onHostResume(activity.get())
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        return JsPromise.of { module.requestAuthorization(it) }
    }

    /**
     * Rejections carry the module's string resources, so assertions compare against the exact
     * message text.
     */
    private fun error(resId: Int) = app.getString(resId)

    @Test
    fun packageMakesTheOneModuleAndNoViewManagers() {
        assertEquals("RalviniaGeofence", module.name)
        assertEquals(emptyList<Any>(), RalviniaGeofencePackage().createViewManagers(javaScript.context))
    }

    @Test
    fun requestAuthorizationResolvesTheAnswerHandedOnByTheActivity() {
        val promise = askWithActivity()
        assertEquals(listOf(ACCESS_FINE_LOCATION), shadowOf(activity.get()).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        activity.pause()
        // The activity receives the permission result and passes it to the module, which settles
        // the promise.
        activity.get().onRequestPermissionsResult(1000, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_GRANTED))
        activity.resume()
        assertEquals("[true, true]", promise.value.toString())
    }

    @Test
    fun rationaleDialogDenyResolvesFalse() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        val promise = askWithActivity()
        // A non-null window token shows the dialog was attached to the activity's window.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().window!!.attributes.token)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("[false, false]", promise.value.toString())
        // After a denial in the dialog, the module never asks the system for the permission.
        assertNull(shadowOf(activity.get()).lastRequestedPermission)
    }

    @Test
    fun requestAuthorizationRejectsWhilePendingAndWithoutActivity_andResolvesAGrantWithoutAsking() {
        // No activity has resumed yet, so the module cannot request the permission.
        assertEquals(error(R.string.error_cannot_request_permission), JsPromise.of { module.requestAuthorization(it) }.error)

        javaScript.context.onHostResume(activity.get())
        // startApp already granted the permission, so the module resolves without asking, as the
        // null last request shows.
        assertEquals("[true, true]", JsPromise.of { module.requestAuthorization(it) }.value.toString())
        assertNull(shadowOf(activity.get()).lastRequestedPermission)

        // The first request stays pending, so a second request made while it waits rejects.
        askWithActivity()
        assertEquals(error(R.string.error_method_is_using), JsPromise.of { module.requestAuthorization(it) }.error)
    }

    @Test
    fun monitorRegionAddsOneAndResolvesAllActive() {
        JsPromise.of { module.setMonitoringRegions(regions(office), it) }
        val promise = JsPromise.of { module.monitorRegion("home", home.latitude, home.longitude, home.radius, it) }
        // The new region is added after the ones already monitored: office first, then home.
        assertEquals(regions(office, home), promise.value)
        assertEquals(setOf("office", "home"), ShadowGeofencingClient.geofences.keys)
    }

    @Test
    fun monitorRegionRejectsAnInvalidRegionAndWithoutPermission() {
        assertEquals(error(R.string.error_invalid_region_data), JsPromise.of { module.monitorRegion(" ", 1.0, 2.0, 10f, it) }.error)
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        assertEquals(error(R.string.error_permission_denied), JsPromise.of { module.monitorRegion("a", 1.0, 2.0, 10f, it) }.error)
    }

    @Test
    fun setMonitoringRegionsReplacesTheSetWithTheValidRegions() {
        JsPromise.of { module.setMonitoringRegions(regions(home), it) }
        // The call replaces the whole set. home is removed from the client, and the region with an
        // empty id is dropped, so only office is left.
        val promise = JsPromise.of { module.setMonitoringRegions(regions(office, GeofenceRegion("", 1.0, 2.0, 10f)), it) }
        assertEquals(regions(office), promise.value)
        assertEquals(setOf("office"), ShadowGeofencingClient.geofences.keys)

        // Of 91 regions, the stored result holds the first 90 in input order, so anything past 90
        // is cut.
        val many = (1..91).map { GeofenceRegion("r$it", 1.0, 2.0, 10f) }
        JsPromise.of { module.setMonitoringRegions(regions(*many.toTypedArray()), it) }
        assertEquals(regions(*many.take(90).toTypedArray()), JsPromise.of { module.getMonitoredRegions(it) }.value)
    }

    @Test
    fun setMonitoringRegionsRejectsWhenNoRegionIsValidAndWithoutPermission() {
        val invalid = regions(GeofenceRegion("", 1.0, 2.0, 10f))
        // When every region given is invalid, the call rejects instead of clearing the set.
        assertEquals(error(R.string.error_no_monitoring_geofences), JsPromise.of { module.setMonitoringRegions(invalid, it) }.error)
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        assertEquals(error(R.string.error_permission_denied), JsPromise.of { module.setMonitoringRegions(regions(home), it) }.error)
    }

    @Test
    fun getMonitoredRegionsResolvesTheActiveRegions() {
        JsPromise.of { module.setMonitoringRegions(regions(home, office), it) }
        assertEquals(regions(home, office), JsPromise.of { module.getMonitoredRegions(it) }.value)
    }

    @Test
    fun stopMonitorRegionRemovesOne() {
        JsPromise.of { module.setMonitoringRegions(regions(home, office), it) }
        assertEquals(true, JsPromise.of { module.stopMonitorRegion("home", it) }.value)
        assertEquals(regions(office), JsPromise.of { module.getMonitoredRegions(it) }.value)
        assertEquals(setOf("office"), ShadowGeofencingClient.geofences.keys)
    }

    @Test
    fun stopMonitorRegionRejectsAnUnknownIdAndWithoutPermission() {
        // Removing an id that is not monitored rejects. The permission check is tested separately
        // once permission is denied.
        assertEquals(error(R.string.error_region_not_found), JsPromise.of { module.stopMonitorRegion("home", it) }.error)
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        assertEquals(error(R.string.error_permission_denied), JsPromise.of { module.stopMonitorRegion("home", it) }.error)
    }

    @Test
    fun stopMonitorAllRegionsRemovesAll() {
        JsPromise.of { module.setMonitoringRegions(regions(home, office), it) }
        assertEquals(true, JsPromise.of { module.stopMonitorAllRegions(it) }.value)
        // Calling regions() with no arguments gives an empty array, which is what
        // getMonitoredRegions resolves once everything is stopped.
        assertEquals(regions(), JsPromise.of { module.getMonitoredRegions(it) }.value)
        assertEquals(emptySet<String>(), ShadowGeofencingClient.geofences.keys)
    }

    @Test
    fun aModuleCreatedLaterHasTheSavedRegions() {
        JsPromise.of { module.setMonitoringRegions(regions(home, office), it) }
        // Only the new module is queried, so the regions must come from saved state and not from
        // the first module's memory.
        val restarted = app.start().second
        assertEquals(regions(home, office), JsPromise.of { restarted.getMonitoredRegions(it) }.value)
    }
}
