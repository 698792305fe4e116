/*
 * Gives JavaScript access to the diagnostics queue: record turns the map into a JSONObject and
 * resolves with the result of enqueue.
 */
package com.eltenix

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject

class SajpeDiagnosticsModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "SajpeDiagnostics"
  @ReactMethod fun record(data: ReadableMap, promise: Promise) {
    // Any failure, including a value that can't be converted, resolves null rather than rejecting.
    runCatching { promise.resolve(SajpeDiagnostics.enqueue(JSONObject(data.toHashMap()))) }
      .onFailure { promise.resolve(null) }
  }
  @ReactMethod fun flush() { SajpeDiagnostics.requestFlush() }
}
