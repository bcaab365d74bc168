/*
 * Models one circular region and converts it between a ReadableMap from JS, a Play services
 * Geofence for registration, and a WritableMap sent back to JS. The tryGetInstance factories
 * reject a blank id or zero radius before constructing. The receiver also rebuilds this class from
 * JSON with Gson.
 */
package com.ralvinia.geofence.models

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.location.Geofence
import com.ralvinia.geofence.Constants.Companion.NEVER_EXPIRE

data class GeofenceRegion(
        val id: String,
        val latitude: Double,
        val longitude: Double,
        val radius: Float,
) {

    companion object {

        fun tryGetInstance(region: ReadableMap): GeofenceRegion? {
            // Only a radius of exactly zero is rejected, and latitude and longitude are not
            // checked.
            if(region.getString(Key.ID).isBlank() || region.getDouble(Key.Radius) == 0.0){
                return null
            }

            return GeofenceRegion(region)
        }

        fun tryGetInstance(
                id: String,
                latitude: Double,
                longitude: Double,
                radius: Float): GeofenceRegion? {
            if(id.isBlank() || radius == 0f){
                return null
            }

            return GeofenceRegion(id, latitude, longitude, radius)
        }
    }

    constructor(region: ReadableMap) : this(
            region.getString(Key.ID),
            region.getDouble(Key.Latitude),
            region.getDouble(Key.Longitude),
            region.getDouble(Key.Radius).toFloat()
    )

    fun generateGeofence(): Geofence {
        return Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER.or(Geofence.GEOFENCE_TRANSITION_EXIT))
                .build()
    }

    fun generateMap(): WritableMap {
        return Arguments.createMap().apply {
            putString(Key.ID, id)
            putDouble(Key.Latitude, latitude)
            putDouble(Key.Longitude, longitude)
            putDouble(Key.Radius, radius.toDouble())
        }
    }

    /**
     * These keys are shared by the JS maps and the receiver's Bundles; generateMap never writes
     * Event, which only the receiver's Bundles carry.
     */
    class Key {
        companion object {
            val ID = "id"
            val Latitude = "latitude"
            val Longitude = "longitude"
            val Radius = "radius"
            val Event = "event"
        }
    }
}
