// Stand-in for React Native's bridge (com.facebook.react.bridge): the modules' side of the
// JavaScript host. Promises and the event emitter keep what the modules hand them, so the host
// (here MainActivity, the start and the tests) reads resolved values, rejections and events.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface NativeModule {
  fun getName(): String
  fun invalidate()
}

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, request: Int, result: Int, data: Intent?)
}

open class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: Activity, request: Int, result: Int, data: Intent?) {}
}

open class Promise {
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null
  open fun resolve(value: Any?) { if (settled) return; this.value = value; settled = true }
  open fun reject(code: String, message: String) { if (settled) return; this.code = code; this.message = message; settled = true }
}

open class WritableMap : HashMap<String, Any?>() {
  fun putString(key: String, value: String?) { put(key, value) }
  fun putBoolean(key: String, value: Boolean) { put(key, value) }
  fun putDouble(key: String, value: Double) { put(key, value) }
  fun putInt(key: String, value: Int) { put(key, value) }
  fun putArray(key: String, value: WritableArray?) { put(key, value) }
}

class ReadableMap(values: Map<String, Any?>) : WritableMap() {
  init { putAll(values) }
  fun toHashMap(): HashMap<String, Any?> = HashMap(this)
}

class WritableArray : ArrayList<Any?>() {
  fun pushMap(value: WritableMap?) { add(value) }
  fun pushString(value: String?) { add(value) }
}

object Arguments {
  @JvmStatic fun createMap() = WritableMap()
  @JvmStatic fun createArray() = WritableArray()
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()
  private val lifecycle = CopyOnWriteArrayList<LifecycleEventListener>()
  private val results = CopyOnWriteArrayList<ActivityEventListener>()
  private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) { events += eventName to data }
  }

  /**
   * Always true here; React Native reports whether a live React instance exists.
   */
  fun hasActiveReactInstance() = true
  @Suppress("UNCHECKED_CAST")
  fun <T> getJSModule(type: Class<T>): T = emitter as T
  fun addLifecycleEventListener(l: LifecycleEventListener) { lifecycle += l }
  fun removeLifecycleEventListener(l: LifecycleEventListener) { lifecycle -= l }
  fun addActivityEventListener(l: ActivityEventListener) { results += l }
  fun removeActivityEventListener(l: ActivityEventListener) { results -= l }
  fun onHostResume(activity: Activity) { currentActivity = activity; lifecycle.forEach { it.onHostResume() } }
  fun onHostPause() = lifecycle.forEach { it.onHostPause() }
  fun onHostDestroy() { lifecycle.forEach { it.onHostDestroy() }; currentActivity = null }
  fun onActivityResult(activity: Activity, request: Int, result: Int, data: Intent?) =
    results.forEach { it.onActivityResult(activity, request, result, data) }
}

/**
 * The context is dropped, so subclasses get no getReactApplicationContext as React Native's
 * modules do.
 */
abstract class ReactContextBaseJavaModule(context: ReactApplicationContext) : NativeModule {
  open fun getConstants(): MutableMap<String, Any>? = null
  override fun invalidate() {}
}
