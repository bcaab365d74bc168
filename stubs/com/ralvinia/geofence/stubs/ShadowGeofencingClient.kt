/*
 * Stand-in for Google Play services' location service behind GeofencingClient (on a device, a
 * system service that outlives the app): keeps the geofences added, by request id, and the
 * PendingIntent to send, removes them, and delivers a transition or an error by sending that
 * PendingIntent with the extras that the real GeofencingEvent.fromIntent reads.
 */
package com.ralvinia.geofence.stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GeofencingClient::class)
class ShadowGeofencingClient {
    @Implementation
    protected fun __constructor__(context: Context) {
    }

    @Implementation
    protected fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        request.geofences.associateByTo(geofences) { it.requestId }
        Companion.pendingIntent = pendingIntent
        return Tasks.forResult(null)
    }

    @Implementation
    protected fun removeGeofences(requestIds: List<String>): Task<Void> {
        geofences.keys.removeAll(requestIds)
        return Tasks.forResult(null)
    }

    @Implementation
    protected fun removeGeofences(pendingIntent: PendingIntent): Task<Void> {
        if (pendingIntent == Companion.pendingIntent) geofences.clear()
        return Tasks.forResult(null)
    }

    companion object {
        /** The monitored geofences, by request id. */
        val geofences = linkedMapOf<String, Geofence>()
        private var pendingIntent: PendingIntent? = null

        /** Forgets every geofence, as a device that restarts does. */
        fun reset() {
            geofences.clear()
            pendingIntent = null
        }

        /** Reports a transition (Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT) of the given monitored regions. */
        fun deliverTransition(transition: Int, vararg requestIds: String) = send(Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", ArrayList(requestIds.map {
                    SafeParcelableSerializer.serializeToBytes(geofences.getValue(it) as SafeParcelable)
                })))

        /** Reports a geofencing error, a GeofenceStatusCodes value. */
        fun deliverError(errorCode: Int) = send(Intent().putExtra("gms_error_code", errorCode))

        /** Sends the PendingIntent, and lets the main looper hand it to its receiver and on. */
        private fun send(extras: Intent) {
            pendingIntent!!.send(RuntimeEnvironment.getApplication(), 0, extras)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
