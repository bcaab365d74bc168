/*
 * Stand-in for React Native's JavaScript side (no JavaScript engine runs on the JVM): the
 * CatalystInstance that a React context is initialized with, recording each call made on a JS
 * module (RCTDeviceEventEmitter.emit, AppRegistry.startHeadlessTask), and a Promise recording
 * what it was resolved or rejected with.
 */
package com.ralvinia.geofence.stubs

import android.app.Application
import android.os.Looper
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Method
import java.lang.reflect.Proxy

class JavaScriptSide(application: Application) {
    /** Each call made on a JS module, as "Module.method" and its arguments. */
    val calls = mutableListOf<Pair<String, List<Any?>>>()

    val context = ReactApplicationContext(application).apply {
        initializeWithInstance(proxyOf(CatalystInstance::class.java) { method, args ->
            when (method.name) {
                "getReactQueueConfiguration" -> proxyOf(ReactQueueConfiguration::class.java) { _, _ -> null }
                "getJSModule" -> jsModule(args[0] as Class<*>)
                else -> if (method.returnType == Boolean::class.javaPrimitiveType) false else null
            }
        })
        running = this
    }

    private fun jsModule(module: Class<*>) = proxyOf(module) { method, args ->
        calls.add("${module.simpleName}.${method.name}" to args.toList())
        null
    }

    companion object {
        /** The React context of the JavaScript side that runs now, for the headless task runtime. */
        lateinit var running: ReactApplicationContext
    }
}

/** A promise as JavaScript holds it: the value it was resolved with, or the error it was rejected with. */
class JsPromise private constructor(private val outcomes: MutableList<Any?>) :
        Promise by proxyOf(Promise::class.java, { method, args ->
            outcomes.add(if (method.name == "resolve") args[0] else args.filterIsInstance<Throwable>().single())
        }) {
    constructor() : this(mutableListOf())

    companion object {
        /** Calls a module method as JavaScript does, and lets the main looper run until nothing is left. */
        fun of(method: (Promise) -> Unit) = JsPromise().also {
            method(it)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    val settled get() = outcomes.isNotEmpty()
    val value get() = outcomes.single()
    val error get() = (value as Throwable).message

    override fun toString() = if (!settled) "pending" else value.let { if (it is Throwable) "rejected: ${it.message}" else "resolved: $it" }
}

private fun <T> proxyOf(type: Class<T>, handle: (Method, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when {
                method.declaringClass != Any::class.java -> handle(method, args ?: emptyArray())
                method.name == "equals" -> proxy === args[0]
                method.name == "hashCode" -> System.identityHashCode(proxy)
                else -> type.simpleName
            }
        })
