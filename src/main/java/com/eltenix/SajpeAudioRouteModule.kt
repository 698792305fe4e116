/*
 * Routes call audio between earpiece, loudspeaker, wired and Bluetooth outputs for the React
 * Native bridge, or hands every request to SajpeTelecom when SajpeTelecom.enabled() is true. On
 * the local path, start saves the current audio mode and speakerphone flag, switches to
 * communication mode and picks a device; select re-routes; stop and invalidate put the saved state
 * back. All local state is read and changed on the main looper, through posted tasks and the
 * device callback. Android 12 and later use the communication-device API, while older versions
 * toggle Bluetooth SCO and the speakerphone.
 */
package com.eltenix

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SajpeAudioRouteModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * SupervisorJob keeps one failed telecom request from cancelling the others; invalidate cancels
   * the whole scope.
   */
  private val telecomWork = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  /**
   * Every task that touches the fields below is posted here, and the device callback is delivered
   * here too.
   */
  private val main = Handler(Looper.getMainLooper())

  private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private var active = false
  /**
   * Holds the last kind that choose routed to. It is the reported selection before Android 12 and
   * the fallback after it.
   */
  private var selected = "earpiece"
  private var previousSpeaker = false
  private var previousMode = AudioManager.MODE_NORMAL
  private var videoCall = false

  /**
   * If no device of the selected kind remains during a call, this falls back to speaker for video
   * or earpiece otherwise. Errors are swallowed, for example when that fallback kind is also
   * missing.
   */
  private val deviceCallback = object : AudioDeviceCallback() {
    override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
      if (!active) return
      val available = devices()
      if (available.none { kind(it) == selected }) {
        try { choose(if (videoCall) "speaker" else "earpiece") } catch (_: Exception) {}
      }
    }
  }

  init {
    audio.registerAudioDeviceCallback(deviceCallback, main)
  }

  override fun getName(): String = "SajpeAudioRoute"

  /**
   * Before Android 12 no runtime permission is needed. From 12 on, BLUETOOTH_CONNECT must be
   * granted.
   */
  private fun bluetoothAllowed(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
    context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

  /**
   * A null kind hides the device from listing and routing. Bluetooth devices are hidden while the
   * permission is missing.
   */
  private fun kind(d: AudioDeviceInfo): String? = when (d.type) {
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> if (bluetoothAllowed()) "bluetooth" else null
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
    AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET -> "wired"
    AudioDeviceInfo.TYPE_BLE_HEADSET -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && bluetoothAllowed()) "bluetooth" else null
    else -> null
  }

  /**
   * Returns only devices that map to a kind, so callers never see unrouteable outputs.
   */
  private fun devices(): List<AudioDeviceInfo> {
    val source = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.availableCommunicationDevices
    else audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
    return source.filter { kind(it) != null }
  }

  private fun state(): WritableMap = Arguments.createMap().apply {
    val list = Arguments.createArray()
    devices().forEach { d ->
      val k = kind(d) ?: return@forEach
      list.pushMap(Arguments.createMap().apply {
        putString("id", d.id.toString())
        putString("kind", k)
        // Earpiece and speaker get fixed labels. Other devices use their product name, cut to 70
        // characters.
        putString("name", when (k) { "earpiece" -> "Phone earpiece"; "speaker" -> "Loudspeaker"; else -> d.productName.toString().take(70) })
      })
    }
    putArray("devices", list)
    // On Android 12+ this reports the system's actual device. It falls back to selected when that
    // device is null or unmapped.
    val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.communicationDevice?.let(::kind) else selected
    putString("selected", current ?: selected)
    putBoolean("active", active)
  }

  private fun choose(id: String) {
    if (!active) throw IllegalStateException("No active call")
    // The id may be either a numeric device id or a kind. For example, "speaker" matches the first
    // loudspeaker listed.
    val target = devices().firstOrNull { it.id.toString() == id || kind(it) == id }
      ?: throw IllegalArgumentException("Audio device disconnected")
    val k = kind(target) ?: throw IllegalArgumentException()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (!audio.setCommunicationDevice(target)) throw IllegalStateException("Device routing unavailable")
    } else {
      // Before Android 12, SCO runs only for Bluetooth, and speakerphone is on only for "speaker".
      if (k == "bluetooth") { audio.startBluetoothSco(); audio.setBluetoothScoOn(true) } else { audio.setBluetoothScoOn(false); audio.stopBluetoothSco() }
      audio.isSpeakerphoneOn = k == "speaker"
    }
    // This is reached only after routing succeeded, so a failure leaves the old selection in
    // place.
    selected = k
  }

  @ReactMethod
  fun start(video: Boolean, promise: Promise) {
    if (SajpeTelecom.enabled()) {
      telecomWork.launch { try { promise.resolve(SajpeTelecom.audioState()) } catch (_: Exception) { promise.reject("E_TELECOM", "System call audio unavailable") } }
      return
    }
    main.post {
      try {
        // A repeated start during a call skips setup and only returns the state, so the first
        // call's saved mode and video flag are kept.
        if (!active) {
          videoCall = video
          // These are captured before the mode changes so that restore can return to them.
          previousMode = audio.mode; previousSpeaker = audio.isSpeakerphoneOn
          active = true
          audio.mode = AudioManager.MODE_IN_COMMUNICATION
          // Prefer a wired headset, then the call's default output, then any available device
          val list = devices()
          // Example: a video call with a speaker and an earpiece but no wired headset routes to
          // the speaker. With no devices at all, no route is chosen.
          val target = list.firstOrNull { kind(it) == "wired" } ?: list.firstOrNull { kind(it) == (if (video) "speaker" else "earpiece") } ?: list.firstOrNull()
          target?.let { choose(it.id.toString()) }
        }
        promise.resolve(state())
      } catch (_: Exception) {
        // active may already be true here, so restore undoes the mode change.
        restore()
        promise.reject("E_AUDIO_ROUTE", "Unable to start call audio routing")
      }
    }
  }

  @ReactMethod fun getState(promise: Promise) {
    if (SajpeTelecom.enabled()) {
      telecomWork.launch { try { promise.resolve(SajpeTelecom.audioState()) } catch (_: Exception) { promise.reject("E_TELECOM", "System call audio unavailable") } }
      return
    }
    main.post {
      try { promise.resolve(state()) } catch (_: Exception) { promise.reject("E_AUDIO_ROUTE", "Unable to list audio devices") }
    }
  }
  @ReactMethod fun select(id: String, promise: Promise) {
    if (SajpeTelecom.enabled()) {
      telecomWork.launch { try { promise.resolve(SajpeTelecom.selectAudio(id)) } catch (_: Exception) { promise.reject("E_TELECOM", "System audio device unavailable") } }
      return
    }
    main.post {
      try { choose(id); promise.resolve(state()) }
      catch (_: Exception) { promise.reject("E_AUDIO_ROUTE", "Audio device unavailable. Try again.") }
    }
  }

  /**
   * The active flag makes repeated calls harmless. The mode is restored only while it is still
   * communication mode.
   */
  private fun restore() {
    if (!active) return
    active = false
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice()
      else { audio.stopBluetoothSco(); audio.setBluetoothScoOn(false) }
      if (audio.mode == AudioManager.MODE_IN_COMMUNICATION) { audio.isSpeakerphoneOn = previousSpeaker; audio.mode = previousMode }
    } catch (_: Exception) {}
  }

  @ReactMethod fun stop(promise: Promise) { main.post { restore(); promise.resolve(true) } }
  override fun invalidate() {
    telecomWork.cancel()
    // Unregistering and restoring are posted so they run after tasks already queued on the main
    // looper.
    main.post { audio.unregisterAudioDeviceCallback(deviceCallback); restore() }; super.invalidate()
  }
}
