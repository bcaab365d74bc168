/*
 * Registers the native side with React Native by exposing one RalviniaGeofence module and no view
 * managers.
 */
package com.ralvinia.geofence

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class RalviniaGeofencePackage: ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext?): List<NativeModule> =
        arrayListOf<NativeModule>().apply {
            // A null context gives an empty list, so no module is registered instead of one being
            // built without a context.
            if (reactContext != null) {
                add(RalviniaGeofence(reactContext))
            }
        }

    override fun createViewManagers(reactContext: ReactApplicationContext?): List<ViewManager<View, ReactShadowNode<*>>> = Collections.emptyList()
}
