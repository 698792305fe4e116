// Stand-in for LiveKit's WebRTC build (livekit.org.webrtc), whose media engine is native: no media
// is captured, encoded or sent. The peer connection keeps its tracks, writes an offer naming
// them, takes an answer only after its own offer, gathers one host candidate when the offer is
// set, and calls its observers back as the engine would.
package livekit.org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection

class EglBase private constructor() {
  class Context internal constructor()
  val eglBaseContext = Context()
  fun release() {}
  companion object { @JvmStatic fun create() = EglBase() }
}

class DefaultVideoEncoderFactory(context: EglBase.Context, intelVp8: Boolean, h264HighProfile: Boolean)
class DefaultVideoDecoderFactory(context: EglBase.Context)
class MediaConstraints
class MediaStream
class DataChannel

class SurfaceTextureHelper private constructor(val name: String) {
  fun dispose() {}
  companion object { @JvmStatic fun create(name: String, context: EglBase.Context?) = SurfaceTextureHelper(name) }
}

interface CapturerObserver

class VideoSource internal constructor(val isScreencast: Boolean) {
  val capturerObserver = object : CapturerObserver {}
  fun dispose() {}
}

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
  fun id() = id
  fun kind() = kind
  fun dispose() {}
}

class VideoTrack internal constructor(id: String, val source: VideoSource?) : MediaStreamTrack(id, "video")

class ScreenCapturerAndroid(private val permission: Intent, private val callback: MediaProjection.Callback) {
  var capturing = false
    private set
  var format = Triple(0, 0, 0)
    private set
  /**
   * Nothing is set up and no frames ever reach the observer; startCapture only records the
   * requested size and rate in format and sets capturing, where the real capturer opens a
   * MediaProjection virtual display.
   */
  fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver) {}
  fun startCapture(width: Int, height: Int, framerate: Int) { format = Triple(width, height, framerate); capturing = true }
  fun changeCaptureFormat(width: Int, height: Int, framerate: Int) { format = Triple(width, height, framerate) }
  fun stopCapture() { capturing = false }
  fun dispose() {}
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
  enum class Type { OFFER, PRANSWER, ANSWER }
}

interface SdpObserver {
  fun onCreateSuccess(sdp: SessionDescription?)
  fun onSetSuccess()
  fun onCreateFailure(error: String?)
  fun onSetFailure(error: String?)
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class RtpParameters internal constructor(@JvmField val encodings: List<Encoding>) {
  enum class DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }
  class Encoding {
    @JvmField var maxBitrateBps: Int? = null
    @JvmField var maxFramerate: Int? = null
    @JvmField var scaleResolutionDownBy: Double? = null
  }
  @JvmField var degradationPreference: DegradationPreference? = null
}

class RtpSender internal constructor(private val track: MediaStreamTrack?) {
  private var current = RtpParameters(listOf(RtpParameters.Encoding()))
  val parameters: RtpParameters get() = current
  fun track() = track
  /**
   * Stores any parameters and reports success, while libwebrtc rejects invalid changes such as a
   * different number of encodings.
   */
  fun setParameters(parameters: RtpParameters): Boolean { current = parameters; return true }
}

class PeerConnectionFactory private constructor() {
  class InitializationOptions private constructor() {
    class Builder internal constructor() {
      fun setNativeLibraryName(name: String) = this
      fun createInitializationOptions() = InitializationOptions()
    }
    companion object { @JvmStatic fun builder(context: Context) = Builder() }
  }

  class Builder internal constructor() {
    fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
    fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
    fun createPeerConnectionFactory() = PeerConnectionFactory()
  }

  private var disposed = false
  fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
    if (disposed) null else PeerConnection(observer)
  fun createVideoSource(isScreencast: Boolean) = VideoSource(isScreencast)
  fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id, source)
  fun dispose() { disposed = true }

  companion object {
    /**
     * Loads nothing, while the real call loads the native library named in the options.
     */
    @JvmStatic fun initialize(options: InitializationOptions) {}
    @JvmStatic fun builder() = Builder()
  }
}

class PeerConnection internal constructor(private val observer: Observer) {
  class IceServer
  enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
  enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
  enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  enum class IceGatheringState { NEW, GATHERING, COMPLETE }

  class RTCConfiguration(val iceServers: List<IceServer>) {
    var sdpSemantics = SdpSemantics.PLAN_B
  }

  interface Observer {
    fun onIceCandidate(candidate: IceCandidate)
    fun onConnectionChange(state: PeerConnectionState)
    fun onSignalingChange(state: SignalingState)
    fun onIceConnectionChange(state: IceConnectionState)
    fun onIceConnectionReceivingChange(value: Boolean)
    fun onIceGatheringChange(state: IceGatheringState)
    fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
    fun onAddStream(stream: MediaStream)
    fun onRemoveStream(stream: MediaStream)
    fun onDataChannel(channel: DataChannel)
    fun onRenegotiationNeeded()
  }

  private val rtpSenders = mutableListOf<RtpSender>()
  val senders: List<RtpSender> get() = rtpSenders.toList()
  var localDescription: SessionDescription? = null
    private set
  var remoteDescription: SessionDescription? = null
    private set
  val remoteCandidates = mutableListOf<IceCandidate>()
  private var closed = false

  fun addTrack(track: MediaStreamTrack?, streamIds: List<String>): RtpSender =
    RtpSender(track).also { rtpSenders += it; observer.onRenegotiationNeeded() }

  fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
    if (closed) return sdpObserver.onCreateFailure("closed")
    val media = rtpSenders.withIndex().joinToString("") { (index, sender) ->
      "m=${sender.track()?.kind()} 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:$index\r\na=sendonly\r\na=msid:- ${sender.track()?.id()}\r\n"
    }
    sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n$media"))
  }

  fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
    // Only an offer may be set locally, so this peer can never answer a remote offer as libwebrtc
    // allows.
    if (closed || sdp.type != SessionDescription.Type.OFFER) return sdpObserver.onSetFailure("Wrong state")
    localDescription = sdp
    sdpObserver.onSetSuccess()
    observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER)
    observer.onIceGatheringChange(IceGatheringState.GATHERING)
    observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
    observer.onIceGatheringChange(IceGatheringState.COMPLETE)
  }

  fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
    // Beyond coming after a local offer, an answer passes if its text starts with v=0; libwebrtc
    // parses the whole SDP instead.
    if (closed || localDescription == null || sdp.type != SessionDescription.Type.ANSWER || !sdp.description.startsWith("v=0"))
      return sdpObserver.onSetFailure("Wrong state")
    remoteDescription = sdp
    sdpObserver.onSetSuccess()
    observer.onSignalingChange(SignalingState.STABLE)
  }

  fun addIceCandidate(candidate: IceCandidate): Boolean {
    if (closed || remoteDescription == null) return false
    remoteCandidates += candidate
    return true
  }

  fun close() {
    if (closed) return
    closed = true
    observer.onConnectionChange(PeerConnectionState.CLOSED)
  }

  fun dispose() { close() }
}
