/*
 * Exposes push setup to JavaScript as the module "SajpePush". token returns the Firebase Messaging
 * registration token, but only while notifications are enabled. bind saves a validated id in the
 * private "sajpe.push" preferences, and clear empties that file.
 */
package com.eltenix

import android.app.NotificationManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.messaging.FirebaseMessaging

class SajpePushModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  override fun getName(): String = "SajpePush"

  @ReactMethod
  fun token(promise: Promise) {
    try {
      // Rejects before asking Firebase, so no token is issued while notifications are off.
      if (!context.getSystemService(NotificationManager::class.java)
          .areNotificationsEnabled()
      ) {
        promise.reject("E_PUSH_PERMISSION", "Enable notifications to register push")
        return
      }
      FirebaseMessaging.getInstance().token
        .addOnSuccessListener { promise.resolve(it) }
        .addOnFailureListener { promise.reject("E_PUSH", "Push registration unavailable") }
    } catch (e: Exception) {
      promise.reject("E_PUSH", "Push configuration unavailable")
    }
  }

  @ReactMethod
  fun bind(id: String, promise: Promise) {
    // Requires exactly 36 hex digits or hyphens; where the hyphens fall is not checked.
    if (!Regex("[a-fA-F0-9-]{36}").matches(id)) {
      promise.reject("E_PUSH", "Invalid push binding")
      return
    }
    // Mode 0 is MODE_PRIVATE. apply writes in the background, so the promise may resolve before
    // the value reaches disk.
    context.getSharedPreferences("sajpe.push", 0).edit().putString("binding", id).apply()
    promise.resolve(true)
  }

  @ReactMethod
  fun clear(promise: Promise) {
    context.getSharedPreferences("sajpe.push", 0).edit().clear().apply()
    promise.resolve(true)
  }
}
