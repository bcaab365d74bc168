/*
 * Stand-in for React Native's native bridge (libreactnativejni, an Android .so that can't load on
 * the JVM): Robolectric shadows that give the Java-only maps and arrays React Native itself ships,
 * and a bridge start that loads no native library.
 */
package com.ralvinia.geofence.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactBridge
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
object ShadowArguments {
    @JvmStatic @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()
}

@Implements(ReactBridge::class)
object ShadowReactBridge {
    @JvmStatic @Implementation
    fun staticInit() {
    }
}
