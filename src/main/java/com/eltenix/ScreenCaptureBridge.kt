/*
 * Shares the device screen as one outgoing WebRTC video track and carries its signaling as JSON
 * messages. start builds the factory, peer connection, capturer and track, then emits an offer.
 * receive applies the answer and the remote ICE candidates, and stop tears everything down. Every
 * emitted message carries the current session id, and messages or callbacks for any other id are
 * dropped, so a new start or a stop cancels work still in flight. Every emit is posted to the main
 * looper, and most WebRTC callbacks move there before they change state.
 */
package com.eltenix

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.DefaultVideoDecoderFactory
import livekit.org.webrtc.DefaultVideoEncoderFactory
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.ScreenCapturerAndroid
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

internal class ScreenCaptureBridge(
  private val context: Context,
  private val emit: (JSONObject) -> Unit
) {
  /**
   * Main-looper handler that every emit and most state-changing callbacks are posted through.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Id of the running session, or null when idle; null makes event do nothing and makes stop
   * return early.
   */
  private var id: String? = null
  /**
   * Becomes true once the remote answer is applied; until then incoming candidates are buffered
   * instead of added.
   */
  private var remote = false
  /**
   * Remote candidates that arrive before the answer, capped at 100 by receive and flushed once the
   * answer is set.
   */
  private val candidates = mutableListOf<IceCandidate>()
  private var egl: EglBase? = null
  private var factory: PeerConnectionFactory? = null
  private var peer: PeerConnection? = null
  private var source: VideoSource? = null
  private var capturer: ScreenCapturerAndroid? = null
  private var helper: SurfaceTextureHelper? = null
  private var track: VideoTrack? = null

  /**
   * Scales so the short side fits 2160 and the long side fits 3840, never upscales, then floors
   * each side to an even number of at least 2. For example, 3000x5000 gives min(0.72, 0.768) =
   * 0.72 and so 2160x3600, while 1081x2400 keeps scale 1.0 and becomes 1080x2400.
   */
  private fun captureSize(width: Int, height: Int) =
    (min(2160.0 / min(width, height), 3840.0 / max(width, height)).coerceAtMost(1.0).let { scale -> max(2, ((width * scale).toInt() / 2) * 2) to max(2, ((height * scale).toInt() / 2) * 2) })

  /**
   * Run after the answer is applied: it keeps resolution in preference to frame rate, caps each
   * video encoding at 24 Mbps and 10 fps, and turns off downscaling. The edits take effect only
   * through setParameters.
   */
  private fun tuneScreenSender() = peer?.senders.orEmpty().filter { it.track()?.kind() == "video" }.forEach { sender ->
    sender.parameters.apply {
      degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
      encodings.forEach {
        it.maxBitrateBps = 24_000_000
        it.maxFramerate = 10
        it.scaleResolutionDownBy = 1.0
      }
      sender.setParameters(this)
    }
  }

  /**
   * No-op SDP observer, so each call site overrides only the callbacks it needs.
   */
  open class Sdp : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
  }

  /**
   * Mutates the passed object by adding id and type, then posts it to emit on the main looper; it
   * is dropped when no session is active.
   */
  private fun event(type: String, extra: JSONObject = JSONObject()) {
    val currentId = id ?: return
    extra.put("id", currentId).put("type", type)
    main.post { emit(extra) }
  }

  /**
   * Reports NotReadableError, then tears down with notify false so that no stopped event follows
   * the error.
   */
  private fun failure() {
    event(
      "error",
      JSONObject()
        .put("name", "NotReadableError")
        .put("message", "Screen capture could not start. Please try again.")
    )
    stop(false)
  }

  fun start(requestId: String, data: Intent) {
    // Ends any earlier session first, which emits stopped for the old id, before the new id is
    // taken.
    stop()
    id = requestId
    try {
      PeerConnectionFactory.initialize(
        PeerConnectionFactory.InitializationOptions.builder(context)
          .setNativeLibraryName("lkjingle_peerconnection_so")
          .createInitializationOptions()
      )
      egl = EglBase.create()
      factory = PeerConnectionFactory.builder()
        .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl!!.eglBaseContext, true, true))
        .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl!!.eglBaseContext))
        .createPeerConnectionFactory()
      // No ICE servers are passed. A null connection becomes an exception, so the catch below
      // reports failure.
      val connection = factory!!.createPeerConnection(
        PeerConnection.RTCConfiguration(emptyList<PeerConnection.IceServer>()).apply {
          sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        },
        object : PeerConnection.Observer {
          override fun onIceCandidate(candidate: IceCandidate) {
            // Each local candidate is forwarded as soon as it is found, even before the answer
            // arrives.
            if (id == requestId) event("candidate", JSONObject().put("candidate", JSONObject()
              .put("candidate", candidate.sdp)
              .put("sdpMid", candidate.sdpMid)
              .put("sdpMLineIndex", candidate.sdpMLineIndex)))
          }
          override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            // FAILED is handled on the main looper, and only if this session is still current.
            if (state == PeerConnection.PeerConnectionState.FAILED) main.post { if (id == requestId) failure() }
          }
          override fun onSignalingChange(state: PeerConnection.SignalingState) {}
          override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
          override fun onIceConnectionReceivingChange(value: Boolean) {}
          override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
          override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
          override fun onAddStream(stream: MediaStream) {}
          override fun onRemoveStream(stream: MediaStream) {}
          override fun onDataChannel(channel: DataChannel) {}
          override fun onRenegotiationNeeded() {}
        }
      ) ?: throw IllegalStateException()
      peer = connection
      source = factory!!.createVideoSource(true)
      // data is the projection permission result. If the projection stops from outside, the
      // session ends with a stopped event.
      capturer = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
        override fun onStop() { main.post { if (id == requestId) stop() } }
        override fun onCapturedContentResize(width: Int, height: Int) {
          main.post {
            // A content resize re-scales the capture through captureSize at 10 fps. Non-positive
            // sizes and stale sessions are ignored, and an error while changing the format ends
            // the session.
            if (id != requestId || width <= 0 || height <= 0) return@post
            val size = captureSize(width, height)
            try { capturer?.changeCaptureFormat(size.first, size.second, 10) } catch (_: Exception) { failure() }
          }
        }
      })
      helper = SurfaceTextureHelper.create("SajPeScreen", egl!!.eglBaseContext)
      capturer!!.initialize(helper, context, source!!.capturerObserver)
      val metrics = context.resources.displayMetrics
      val size = captureSize(metrics.widthPixels, metrics.heightPixels)
      capturer!!.startCapture(size.first, size.second, 10)
      track = factory!!.createVideoTrack("sajpe-screen", source)
      connection.addTrack(track, listOf("sajpe-screen"))
      // The offer is set as the local description on the main looper and is emitted only after
      // that succeeds.
      connection.createOffer(object : Sdp() {
        override fun onCreateSuccess(sdp: SessionDescription?) {
          if (sdp == null) return; main.post {
            if (id != requestId) return@post
            connection.setLocalDescription(object : Sdp() {
              override fun onSetSuccess() { if (id == requestId) event("offer", JSONObject().put("sdp", sdp.description)) }
              override fun onSetFailure(error: String?) { main.post { if (id == requestId) failure() } }
            }, sdp)
          }
        }
        override fun onCreateFailure(error: String?) { main.post { if (id == requestId) failure() } }
      }, MediaConstraints())
    } catch (_: Exception) { failure() }
  }

  fun receive(data: JSONObject) {
    // Only messages whose id equals the current session id are handled, so an idle bridge handles
    // none.
    if (data.optString("id") != id) return
    try {
      when (data.optString("type")) {
        "answer" -> peer?.let { connection ->
          connection.setRemoteDescription(object : Sdp() {
            override fun onSetSuccess() {
              main.post {
                // Drops the result if a new start or a stop replaced the connection in the
                // meantime.
                if (connection !== peer) return@post
                remote = true
                tuneScreenSender()
                // Runs after remote is set, so later candidates go straight to the connection
                // instead of the buffer.
                candidates.forEach { connection.addIceCandidate(it) }
                candidates.clear()
              }
            }
            override fun onSetFailure(error: String?) { main.post { if (connection === peer) failure() } }
          }, SessionDescription(SessionDescription.Type.ANSWER, data.getString("sdp")))
        }
        "candidate" -> {
          val candidate = data.getJSONObject("candidate")
          // A missing sdpMLineIndex becomes 0 through optInt. A missing candidate string throws,
          // and the catch ends the session through failure.
          val ice = IceCandidate(candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex"), candidate.getString("candidate"))
          // Before the answer, candidates queue up to 100, and any beyond that are dropped without
          // notice.
          if (remote) peer?.addIceCandidate(ice) else if (candidates.size < 100) candidates.add(ice)
        }
        "stop" -> stop()
      }
    } catch (_: Exception) { failure() }
  }

  fun stop(notify: Boolean = true) {
    if (id == null) return
    if (notify) event("stopped")
    id = null
    remote = false
    candidates.clear()
    // Clearing the hook before the stopService call below leaves the service's onDestroy nothing
    // to call back into.
    ScreenProjectionService.stopCapture = null
    // Errors from stopCapture are swallowed so the rest of the teardown still runs, from the
    // capturer down to the EGL context.
    try { capturer?.stopCapture() } catch (_: Exception) {}
    capturer?.dispose(); capturer = null
    peer?.close(); peer?.dispose(); peer = null
    track?.dispose(); track = null
    source?.dispose(); source = null
    helper?.dispose(); helper = null
    factory?.dispose(); factory = null
    egl?.release(); egl = null
    context.stopService(Intent(context, ScreenProjectionService::class.java))
  }
}
