/*
 * Tracks at most one Jetpack Telecom call at a time and reports its audio routing to React Native
 * as maps. start creates the Session and launches SajpeTelecomAddCall on a main-dispatcher scope.
 * context feeds in the web view's call state, marks acceptance and launches activate when the call
 * becomes connected. end retires the id, clears the session, may stop MediaService and launches
 * SajpeTelecomDisconnect. audioState and selectAudio wait for a session and its control scope
 * before reading or changing endpoints.
 */
package com.eltenix

import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

object SajpeTelecom {
    internal var manager: CallsManager? = null

    /**
     * Per-call state; ending and activated stop activate from running twice or after end.
     */
    internal data class Session(
        val id: Long,
        val incoming: Boolean,
        val video: Boolean,
        var accepted: Boolean = false,
        var connected: Boolean = false,
        var ending: Boolean = false,
        var activated: Boolean = false,
        var control: CallControlScope? = null,
        var endpoints: List<CallEndpointCompat> = emptyList(),
        var endpoint: CallEndpointCompat? = null,
        val ready: CompletableDeferred<CallControlScope> = CompletableDeferred(),
    )

    private var appContext: Context? = null
    /**
     * Id last reported through context or 0; end stops MediaService only while this is 0.
     */
    private var webObservedId = 0L
    // A failure in any call work ends the current call.
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + CoroutineExceptionHandler { _, _ -> session?.let { appContext?.let { c -> SajpeIncomingCalls.queueEnd(c, it.id) } }; end() })
    /**
     * Insertion order lets retire evict the oldest id first.
     */
    private val ended = LinkedHashSet<Long>()
    var onMute: ((Long, Boolean) -> Unit)? = null
    internal var session: Session? = null

    fun currentId() = session?.id ?: 0L
    /**
     * Does nothing unless id is the current call; otherwise queues an end through
     * SajpeIncomingCalls, then ends it.
     */
    fun disconnectFromNotification(c: Context, id: Long) { val s = session?.takeIf { it.id == id } ?: return; SajpeIncomingCalls.queueEnd(c, s.id); end(s.id) }
    fun has(id: Long) = session?.id == id
    fun accepted(id: Long) = session?.id == id && session?.accepted == true
    /**
     * The foreground service starts only once start has stored an application context.
     */
    fun markAccepted(id: Long) { val s = session?.takeIf { it.id == id } ?: return; s.accepted = true; appContext?.let { startForeground(it, s) } }
    /**
     * Start failures are swallowed, so acceptance still counts without the service.
     */
    private fun startForeground(c: Context, s: Session) { try { val b = Intent(c, MediaService::class.java).putExtra("sources", ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL).putExtra("kind", if (s.video) "video" else "voice"); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(b) else c.startService(b) } catch (_: Exception) {} }
    fun enabled() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    fun ownsAudio() = enabled() && session != null
    /**
     * Null or unlisted endpoint types become "unknown".
     */
    private fun kind(e: CallEndpointCompat?) = when (e?.type) { CallEndpointCompat.TYPE_EARPIECE -> "earpiece"; CallEndpointCompat.TYPE_SPEAKER -> "speaker"; CallEndpointCompat.TYPE_BLUETOOTH -> "bluetooth"; CallEndpointCompat.TYPE_WIRED_HEADSET -> "wired"; else -> "unknown" }

    fun incoming(c: Context, id: Long, name: String, video: Boolean) = start(c, id, name, video, true)
    private fun start(c: Context, id: Long, name: String, video: Boolean, incoming: Boolean) {
        // Retired ids are refused, so a late report cannot revive an ended call.
        if (!enabled() || id <= 0 || id in ended) return
        if (session?.id == id) return
        // A second call while one is active is dropped, not queued.
        if (session != null) return
        val app = c.applicationContext
        // Kept for later service calls and for the scope's exception handler.
        appContext = app
        val s = Session(id, incoming, video)
        session = s
        work.launch(block = SajpeTelecomAddCall(incoming, app, video, name, id, s))
    }

    /**
     * Example: if call 5 has its control scope and context(5, accepted=true, connected=true)
     * arrives, markAccepted starts the service and activate is launched; the same report again
     * only sets connected.
     */
    fun context(c: Context, id: Long, name: String, video: Boolean, incoming: Boolean, accepted: Boolean, connected: Boolean) {
        if (!enabled()) return
        if (id <= 0) { // The web view reports no call any more: end the one it was observing.
            if (webObservedId > 0) end(webObservedId)
            webObservedId = 0
            return
        }
        webObservedId = id
        start(c, id, name, video, incoming)
        val s = session?.takeIf { it.id == id } ?: return
        // Prior state, so activation launches only on a false-to-true change.
        val was = s.connected
        if (accepted && !s.accepted) markAccepted(id)
        s.connected = connected
        if (connected && !was && s.control != null) work.launch(block = SajpeTelecomActivate(s))
    }

    /**
     * Incoming calls are answered with the audio or video type, outgoing ones set active.
     * activated is set before suspending so a parallel launch returns; an Error resets it and
     * throws, and the scope's handler then ends the call.
     */
    internal suspend fun activate(s: Session) { if (session !== s || s.ending || s.activated) return; val c = s.control ?: return; s.activated = true; if (s.incoming) when (c.answer(if (!s.video) CallAttributesCompat.CALL_TYPE_AUDIO_CALL else CallAttributesCompat.CALL_TYPE_VIDEO_CALL)) { is CallControlResult.Success -> {}; is CallControlResult.Error -> { s.activated = false; throw IllegalStateException("Call state rejected") } } else when (c.setActive()) { is CallControlResult.Success -> {}; is CallControlResult.Error -> { s.activated = false; throw IllegalStateException("Call state rejected") } } }

    fun webClosed() { if (webObservedId > 0) end(webObservedId); webObservedId = 0 }
    fun end(id: Long = 0) {
        val s = session ?: return
        if (id > 0 && id != s.id) return
        // The id is retired and the session cleared first, so start, activate and state already
        // see the call as gone while the disconnect runs.
        retire(s.id)
        s.ending = true
        session = null
        if (webObservedId == 0L) appContext?.stopService(Intent(appContext, MediaService::class.java))
        work.launch(block = SajpeTelecomDisconnect(s))
    }

    /**
     * Throws a timeout exception if no session appears within 6000 ms.
     */
    internal suspend fun awaitSession(): Session = withTimeout(6000, SajpeTelecomAwaitSession())

    suspend fun audioState(): WritableMap {
        val s = awaitSession()
        // A second wait of up to 6000 ms, so up to 12 s in all.
        withTimeout(6000, SajpeTelecomAwaitControl(s))
        return state(s)
    }

    private fun state(s: Session): WritableMap {
        // Rechecked because the call may have ended during the waits.
        if (session !== s || s.ending) throw IllegalStateException("Call ended")
        return Arguments.createMap().apply {
            putArray("devices", Arguments.createArray().apply { s.endpoints.forEach { pushMap(Arguments.createMap().apply { putString("id", it.identifier.toString()); putString("kind", kind(it)); putString("name", it.name.toString()) }) } })
            putString("selected", kind(s.endpoint))
            // ending was checked just above, so this is true.
            putBoolean("active", !s.ending)
            putBoolean("telecom", true)
        }
    }

    suspend fun selectAudio(id: String): WritableMap {
        val s = awaitSession()
        with(withTimeout(6000, SajpeTelecomAwaitControl(s))) {
            if (session !== s || s.ending) throw IllegalStateException("Call ended")
            // Matches an endpoint's identifier or a kind name such as "speaker"; the first match
            // wins.
            val target = s.endpoints.firstOrNull { it.identifier.toString() == id || kind(it) == id } ?: throw IllegalStateException("Audio device disconnected")
            val result = requestEndpointChange(target)
            // Any non-success result is reported as an exception.
            if (result !is CallControlResult.Success) throw IllegalStateException("System rejected audio route")
        }
        return state(s)
    }

    // Keeps the most recent ended call ids so they are not started again.
    internal fun retire(id: Long) { ended += id; if (ended.size > 100) ended.remove(ended.first()) }
}
