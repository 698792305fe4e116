/*
 * Connects JavaScript to native call handling: ringing and message sounds, the incoming-call
 * screen and notification, locked-call state, and links to the system settings pages. The init
 * block assigns callbacks on SajpeTelecom, SajpeIncomingCalls and SajpeLockedCall; these forward
 * native events to JavaScript as "sajpe:*" events or drive the shared SelectedPhoneSounds. Because
 * the callbacks are assigned rather than added, a newer module instance replaces an older one's
 * callbacks. Most bridge methods post their work to the main looper, so it runs on the main thread
 * in the order it was called. Host resume and pause report app visibility, and invalidate stops
 * any sound still playing.
 */
package com.eltenix

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class SajpeDeviceSoundsModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context), LifecycleEventListener {
  /**
   * Work posted here runs one item at a time, in order, so a stop sent after a ring is applied
   * after that ring.
   */
  private val main = Handler(Looper.getMainLooper())
  private val sounds = SelectedPhoneSounds(context.applicationContext)
  override fun getName() = "SajpeDeviceSounds"
  init {
    // Each forwarding callback checks hasActiveReactInstance, so an event that arrives while no
    // JavaScript runtime is running is dropped. The call id is sent as a double because
    // WritableMap has no long setter.
    SajpeTelecom.onMute = { id, muted ->
      if (context.hasActiveReactInstance()) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("sajpe:telecom-mute", Arguments.createMap().apply {
          putDouble("callId", id.toDouble()); putBoolean("muted", muted)
        })
      }
    }
    // Registering here makes onHostResume, onHostPause and onHostDestroy below get called.
    context.addLifecycleEventListener(this)
    SajpeIncomingCalls.onReturnToCall = {
      if (context.hasActiveReactInstance()) context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("sajpe:return-to-call", null)
    }
    SajpeLockedCall.onState = { id, locked ->
      if (context.hasActiveReactInstance()) context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("sajpe:locked-call-state", Arguments.createMap().apply { putDouble("callId", id.toDouble()); putBoolean("locked", locked) })
    }
    // Native ringing uses the same "incoming-call" id that JavaScript uses, so a
    // stop("incoming-call") from either side ends it.
    SajpeIncomingCalls.onRing = {
      sounds.ring("incoming-call", false)
    }
    SajpeIncomingCalls.onStop = {
      sounds.stop("incoming-call")
    }
    SajpeIncomingCalls.onNotificationShown = { id, enabled ->
      if (context.hasActiveReactInstance()) context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("sajpe:incoming-notification-ready", Arguments.createMap().apply {
          putDouble("callId", id.toDouble()); putBoolean("enabled", enabled)
        })
    }
    SajpeIncomingCalls.onPendingAvailable = {
      if (context.hasActiveReactInstance()) context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("sajpe:incoming-action-ready", null)
    }
  }

  @ReactMethod fun ring(id: String, meeting: Boolean) {
    main.post {
      // A non-meeting "incoming-call" ring does not play a sound here; it goes through
      // SajpeIncomingCalls.lookup. Meeting rings and all other ids go to the sound player.
      if (!meeting && id == "incoming-call") {
        SajpeIncomingCalls.lookup(context)
        return@post
      }
      sounds.ring(id, meeting)
    }
  }

  @ReactMethod fun stop(id: String?) { main.post { sounds.stop(id) } }

  @ReactMethod fun showIncoming(callId: Double, name: String) {
    // Accepts only ids with 0 < id < 9007199254740991, so toLong() gives the same whole number; 0,
    // negative ids and NaN are ignored without any result.
    if (!(callId > 0 && callId < 9007199254740991.0)) return
    main.post {
      // The web surface is set up before lookup runs for the same id.
      SajpeIncomingCalls.webSurface(context, callId.toLong())
      SajpeIncomingCalls.lookup(context, callId.toLong(), name)
    }
  }

  @ReactMethod fun showIncomingNotification(callId: Double, name: String, promise: Promise) {
    // An id outside the range resolves false at once, so the JavaScript promise still settles.
    if (callId <= 0 || callId >= 9007199254740991.0) {
      promise.resolve(false)
      return
    }
    main.post {
      // The result is computed in lookup's completion callback. It is true only if the web call
      // screen is not used, the active call has this id, incoming calls may be shown for that
      // call's silent flag, and a posted notification matches. Example: callId 42.0 becomes 42L;
      // if the active call is 41, the result is false.
      SajpeIncomingCalls.lookup(context, callId.toLong(), name) {
        val manager = context.getSystemService(NotificationManager::class.java)
        promise.resolve(!SajpeIncomingCalls.useWebCallScreen(context) &&
          SajpeIncomingCalls.active(context)?.optLong("callId") == callId.toLong() &&
          SajpeIncomingCalls.canShowIncoming(context, SajpeIncomingCalls.active(context)?.optBoolean("silent") ?: false) &&
          manager.activeNotifications.any {
            // Bundle.getLong returns 0 for a missing extra, and 0 never equals an accepted id.
            it.id == SajpeIncomingCalls.ID &&
              it.notification.extras.getLong("sajpe_call_id") == callId.toLong()
          })
      }
    }
  }

  @ReactMethod fun hideIncoming(callId: Double) {
    main.post {
      // Dismisses only when this id is the active call, so a late hide for an older call leaves a
      // newer one on screen.
      if (SajpeIncomingCalls.active(context)?.optLong("callId") == callId.toLong()) SajpeIncomingCalls.dismiss(context)
    }
  }

  @ReactMethod fun takePendingAction(promise: Promise) {
    // Because this is posted, it runs after any showIncoming or ring already queued.
    main.post { promise.resolve(SajpeIncomingCalls.takePending(context)) }
  }

  @ReactMethod fun canShowIncoming(promise: Promise) {
    promise.resolve(SajpeIncomingCalls.canShowIncoming(context))
  }

  @ReactMethod fun openCallSettings() {
    main.post {
      val manager = context.getSystemService(NotificationManager::class.java)
      // On API 34 and later, when incoming calls may be shown but full-screen intents are denied,
      // the full-screen permission page opens; otherwise the app's notification settings open.
      val type = if (Build.VERSION.SDK_INT >= 34 &&
        SajpeIncomingCalls.canShowIncoming(context) &&
        !manager.canUseFullScreenIntent()
      ) Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT else Settings.ACTION_APP_NOTIFICATION_SETTINGS
      // The full-screen page takes a package URI, while notification settings take the package as
      // EXTRA_APP_PACKAGE.
      val intent = if (type == Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
        Intent(type, Uri.parse("package:${context.packageName}"))
      else Intent(type).putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
      // The flag is needed because the activity is started from a context that is not an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // A failure to start the page is ignored, and JavaScript is not told.
      try { context.startActivity(intent) } catch (_: Exception) {}
    }
  }

  @ReactMethod fun canFloatIncoming(promise: Promise) {
    promise.resolve(SajpeIncomingBanner.allowed(context))
  }

  @ReactMethod fun openFloatingCallSettings() {
    main.post {
      try {
        context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      } catch (_: Exception) {}
    }
  }

  @ReactMethod fun takeReturnToCall(promise: Promise) {
    // Read and clear: the "resume" flag is returned once, and later calls give false until
    // something sets it again.
    val preferences = context.getSharedPreferences("sajpe.call-ui", 0)
    val resume = preferences.getBoolean("resume", false)
    preferences.edit().remove("resume").apply()
    promise.resolve(resume)
  }

  @ReactMethod fun lockedCallContext(id: Double, active: Boolean) {
    if (!(id > 0 && id < 9007199254740991.0)) return
    main.post { SajpeLockedCall.context(id.toLong(), active) }
  }

  @ReactMethod fun lockedCallState(promise: Promise) {
    main.post { promise.resolve(SajpeLockedCall.state().toString()) }
  }

  @ReactMethod fun lockedCallSurface(id: Double, ready: Boolean) {
    if (!(id > 0 && id < 9007199254740991.0)) return
    main.post { SajpeLockedCall.surface(id.toLong(), ready) }
  }

  @ReactMethod fun lockedCallMedia(active: Boolean) {
    main.post { SajpeLockedCall.media(active) }
  }

  @ReactMethod fun permissionSetupDone(promise: Promise) {
    promise.resolve(context.getSharedPreferences("sajpe.permissions", 0).getBoolean("setup.v1", false))
  }

  @ReactMethod fun markPermissionSetupDone(promise: Promise) {
    context.getSharedPreferences("sajpe.permissions", 0).edit().putBoolean("setup.v1", true).apply()
    promise.resolve(true)
  }

  @ReactMethod fun needsCallSettings(promise: Promise) {
    // && binds tighter than ||, so this is true when incoming calls can't be shown at all, or when
    // full-screen intents are denied on API 34 and later.
    promise.resolve(!SajpeIncomingCalls.canShowIncoming(context) || Build.VERSION.SDK_INT >= 34 && !context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent())
  }

  @ReactMethod fun message() { main.post { sounds.message() } }
  override fun onHostResume() { main.post { SajpeIncomingCalls.hostVisible(context, true) } }
  override fun onHostPause() { main.post { SajpeIncomingCalls.hostVisible(context, false) } }
  override fun onHostDestroy() { main.post { sounds.stop() } }
  /**
   * The listener is removed first, so no lifecycle callback runs after teardown; stopping the
   * sound is still queued on the main thread.
   */
  override fun invalidate() {
    context.removeLifecycleEventListener(this)
    main.post { sounds.stop() }
    super.invalidate()
  }
}
