// Stand-in for Jetpack Telecom (androidx.core.telecom), which is not served: the system telecom
// service is not rebuilt. addCall runs the call scope the app hands it until the app disconnects;
// the endpoints are the phone's earpiece and speaker and the wired or Bluetooth outputs that
// AudioManager reports. The answer, disconnect, active and inactive callbacks are the system's
// requests, which nothing here makes.
package androidx.core.telecom

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.ParcelUuid
import android.telecom.DisconnectCause
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CallsManager(private val context: Context) {
  var capabilities = 0
    private set

  fun registerAppWithTelecom(capabilities: Int) { this.capabilities = capabilities }

  suspend fun addCall(
    callAttributes: CallAttributesCompat,
    onAnswer: suspend (Int) -> Unit,
    onDisconnect: suspend (DisconnectCause) -> Unit,
    onSetActive: suspend () -> Unit,
    onSetInactive: suspend () -> Unit,
    block: suspend CallControlScope.() -> Unit,
  ) = coroutineScope {
    check(capabilities != 0) { "App not registered with Telecom" }
    val control = CallControlScope(this, context, callAttributes)
    launch { control.block() }
    control.ended.await()
    coroutineContext.cancelChildren()
  }

  companion object {
    const val CAPABILITY_BASELINE = 1
    const val CAPABILITY_SUPPORTS_VIDEO_CALLING = 2
  }
}

class CallAttributesCompat(
  val displayName: CharSequence,
  val address: Uri,
  val direction: Int,
  val callType: Int = CALL_TYPE_AUDIO_CALL,
) {
  companion object {
    const val DIRECTION_INCOMING = 1
    const val DIRECTION_OUTGOING = 2
    const val CALL_TYPE_AUDIO_CALL = 1
    const val CALL_TYPE_VIDEO_CALL = 2
  }
}

class CallEndpointCompat(val name: CharSequence, val type: Int, val identifier: ParcelUuid) {
  companion object {
    const val TYPE_EARPIECE = 1
    const val TYPE_BLUETOOTH = 2
    const val TYPE_WIRED_HEADSET = 3
    const val TYPE_SPEAKER = 4
  }
}

sealed class CallControlResult {
  object Success : CallControlResult()
  class Error(val errorCode: Int) : CallControlResult()
}

class CallControlScope internal constructor(
  scope: CoroutineScope,
  context: Context,
  attributes: CallAttributesCompat,
) : CoroutineScope by scope {
  internal val ended = CompletableDeferred<DisconnectCause>()
  private val endpoints = listOf(
    CallEndpointCompat("Phone earpiece", CallEndpointCompat.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID())),
    CallEndpointCompat("Loudspeaker", CallEndpointCompat.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID())),
  ) + context.getSystemService(AudioManager::class.java).getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull {
    when (it.type) {
      AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> CallEndpointCompat.TYPE_WIRED_HEADSET
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> CallEndpointCompat.TYPE_BLUETOOTH
      else -> null
    }?.let { type -> CallEndpointCompat(it.productName, type, ParcelUuid(UUID.randomUUID())) }
  }
  private val current = MutableStateFlow(endpoints.last { it.type != CallEndpointCompat.TYPE_SPEAKER || attributes.callType == CallAttributesCompat.CALL_TYPE_VIDEO_CALL })
  /**
   * This list is fixed when the scope is built, so a headset plugged in later never appears; in
   * Jetpack Telecom the list follows outputs as they are connected and removed.
   */
  val availableEndpoints: StateFlow<List<CallEndpointCompat>> = MutableStateFlow(endpoints)
  val currentCallEndpoint: StateFlow<CallEndpointCompat> = current
  /**
   * Read once from AudioManager and never updated, while the library's flow reports each mute
   * change.
   */
  val isMuted: StateFlow<Boolean> = MutableStateFlow(context.getSystemService(AudioManager::class.java).isMicrophoneMute)

  private fun result() = if (ended.isCompleted) CallControlResult.Error(1) else CallControlResult.Success
  /**
   * Returns success unless the call has ended and changes nothing, whereas the library asks the
   * platform to change the call's state.
   */
  suspend fun answer(callType: Int): CallControlResult = result()
  suspend fun setActive(): CallControlResult = result()
  suspend fun setInactive(): CallControlResult = result()
  suspend fun disconnect(cause: DisconnectCause): CallControlResult = result().also { ended.complete(cause) }
  suspend fun requestEndpointChange(endpoint: CallEndpointCompat): CallControlResult {
    if (ended.isCompleted || endpoint !in endpoints) return CallControlResult.Error(2)
    current.value = endpoint
    return CallControlResult.Success
  }
}
