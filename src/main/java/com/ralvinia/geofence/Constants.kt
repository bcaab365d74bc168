/*
 * Collects the string keys, event names, request codes and numeric settings that the receiver, the
 * headless service and the region model share, so both sides of an intent or stored preference use
 * the same literal.
 */
package com.ralvinia.geofence

class Constants {
    companion object {
        const val EVENT_ENTER_REGION = "enter"
        const val EVENT_EXIT_REGION = "exit"

        const val PLUGIN_NAME = "RalviniaGeofence"

        const val RCT_EVENT_ENTER_REGION = "onEnterRegion"
        const val RCT_EVENT_EXIT_REGION = "onExitRegion"
        const val RCT_HEADLESS_NOTIFICATION_CHANNEL = "com.ralvinia.geofence.notification.update"
        const val RCT_HEADLESS_EVENT_REGION_CHANGED = "onRegionChanged"
        /**
         * Headless task timeout in milliseconds: 3 * 60 * 1000 = 180000, which is three minutes.
         */
        const val RCT_HEADLESS_DEFAULT_TIME = 3 * 60 * 1000L

        const val NO_INITIAL_TRIGGER = 0
        /**
         * Passed to Geofence.Builder.setExpirationDuration, where -1 means the geofence does not
         * expire.
         */
        const val NEVER_EXPIRE = -1L

        const val PREF_ACTIVE_GEOFENCES = "pref.active-geofence"

        const val ACTION_UPDATE_GEOFENCES = "action.update-geofence"
        const val INTENT_BUNDLE_REGION_KEY = "key.bundle.region"
        const val INTENT_HEADLESS_EVENT_KEY = "key.headless.event"
        const val INTENT_GEOFENCE_UPDATE_ACTION = "com.ralvinia.action.GEOFENCE_UPDATE"

        const val ASK_PERMISSION_REQUEST_CODE = 1000
        const val INTENT_TRANSITION_REQUEST_CODE = 1001


        const val GEOFENCES_LIMIT = 90
        const val TAG = "XploreGefence"
    }
}
