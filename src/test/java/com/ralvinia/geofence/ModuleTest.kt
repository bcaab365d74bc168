/*
 * Base class for the module tests. Before each test it clears the geofences and PendingIntent held
 * in the shadow's companion object, grants fine location, and starts a fresh app and module, so no
 * test sees regions left by another. regions builds expected values in the same
 * JavaOnlyArray-of-maps shape the module resolves, so assertEquals compares them by content. idle
 * runs the main looper until it is empty.
 */
package com.ralvinia.geofence

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.ralvinia.geofence.example.ExampleApp
import com.ralvinia.geofence.models.GeofenceRegion
import com.ralvinia.geofence.stubs.JavaScriptSide
import com.ralvinia.geofence.stubs.ShadowGeofencingClient
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app started with the fine location permission granted, and its module. */
@RunWith(RobolectricTestRunner::class)
abstract class ModuleTest {
    val app = RuntimeEnvironment.getApplication() as ExampleApp
    lateinit var javaScript: JavaScriptSide
    lateinit var module: RalviniaGeofence

    val home = GeofenceRegion("home", 48.8584, 2.2945, 150f)
    val office = GeofenceRegion("office", 48.8606, 2.3376, 200f)

    @Before
    fun startApp() {
        // This runs before start, so the new module begins with an empty location service.
        ShadowGeofencingClient.reset()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        app.start().let { javaScript = it.first; module = it.second }
    }

    fun regions(vararg regions: GeofenceRegion) = JavaOnlyArray.from(regions.map { it.generateMap() })

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
