/*
 * Exposes screen sharing, chunked file saving, a contact picker, call and media foreground-service
 * control, live location sharing and session clearing to JavaScript as a React Native native
 * module. Most bridge methods post their work to the main-thread handler, so the pending-request
 * fields are read and written on one thread. Screen sharing takes three steps: screenStart stores
 * an id and promise and opens the capture consent screen, the activity listener starts
 * ScreenProjectionService with a ResultReceiver, and that receiver starts capture only if screenId
 * still matches. Call and media state feeds updateMedia, which starts or stops MediaService, and
 * onHostDestroy resets all of it.
 */
package com.eltenix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.provider.ContactsContract
import android.webkit.CookieManager

import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class SajpeWebFeatures(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context), LifecycleEventListener {
    val main = Handler(Looper.getMainLooper())
    /**
     * Gets activity results for request code 49320 from the listener; fileSaveChunk,
     * fileSaveFinish and fileSaveCancel call it directly on the bridge thread, not through main.
     */
    private val files = SajpeFileSave(context)
    /**
     * Every JSONObject the capture bridge produces is forwarded to JavaScript by emit as a
     * "sajpe:screen" event.
     */
    private val screen = ScreenCaptureBridge(context)
    { data -> emit(data) }
    /**
     * Screen capture consent code; the listener tells results apart by this, 49318 (contacts) and
     * 49320 (files), so the three must stay distinct.
     */
    private val requestCode = 49317
    /**
     * pendingId and pendingPromise are set while the consent screen is open; screenId is set from
     * service start until a stop, and screenStart refuses while any is non-null, so only one share
     * runs at a time.
     */
    private var pendingId: String? = null
    private var pendingPromise: Promise? = null
    private var screenId: String? = null
    /**
     * Non-null while the contact picker is open; pickContact rejects a second request until the
     * listener clears it.
     */
    private var contactPromise: Promise? = null
    /**
     * These four fields are the inputs updateMedia recomputes the service flags from.
     */
    private var meetingActive = false
    private var callKind = "none"
    private var mediaAudio = false
    private var mediaVideo = false
    private val listener = object : BaseActivityEventListener() {
        override fun onActivityResult(
            activity: Activity,
            request: Int,
            result: Int,
            data: Intent?
        ) {
            // File save results are handed over whole, whatever the result code.
            if (request == 49320) {
                files.result(result, data)
                return
            }
            if (request == 49318) {
                val promise = contactPromise
                // Cleared before querying so a later pick can open even if the query throws.
                contactPromise = null
                val uri = data?.data
                // A cancelled pick resolves an empty array rather than rejecting.
                if (result != Activity.RESULT_OK || uri == null) {
                    promise?.resolve(Arguments.createArray())
                    return
                }
                try {
                    context.contentResolver.query(
                        uri,
                        arrayOf(
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                        ),
                        null,
                        null,
                        null
                    )?.use { cursor ->
                        val contacts = Arguments.createArray()
                        // Only the first row is read, and each field is wrapped in a one-element
                        // array.
                        if (cursor.moveToFirst()) {
                            contacts.pushMap(Arguments.createMap().apply {
                                putArray("name", Arguments.createArray().apply {
                                    pushString(cursor.getString(0))
                                })
                                putArray("tel", Arguments.createArray().apply {
                                    pushString(cursor.getString(1))
                                })
                            })
                        }
                        promise?.resolve(contacts)
                    } ?: promise?.resolve(Arguments.createArray())
                } catch (error: Exception) {
                    promise?.reject("E_CONTACT", "Contact could not be selected.")
                }
                return
            }
            // A null pendingId means the request was already cleared by a stop message or
            // onHostDestroy, so the late result is dropped.
            if (request != requestCode) return
            val id = pendingId ?: return
            val promise = pendingPromise
            pendingId = null
            pendingPromise = null
            if (result != Activity.RESULT_OK || data == null) {
                promise?.reject("E_DENIED", "Screen sharing permission was not granted.")
                return
            }
            try {
                // Called on the main handler once ScreenProjectionService reports back; code 0
                // means the service is ready.
                val ready = object : ResultReceiver(main) {
                    override fun onReceiveResult(code: Int, bundle: Bundle?) {
                        // If screenId changed while the service was starting, for example cleared
                        // by a stop message, the share is abandoned.
                        if (screenId != id) {
                            promise?.reject("E_CANCELLED", "Screen sharing cancelled.")
                            return
                        }
                        if (code != 0) {
                            screenId = null
                            promise?.reject("E_SCREEN", "Screen service could not start.")
                            return
                        }
                        // Lets the service stop capture later; the work is posted so it runs on
                        // the main thread like the rest of the state.
                        ScreenProjectionService.stopCapture = {
                            main.post {
                                screen.stop()
                                screenId = null
                            }
                        }
                        screen.start(id, data)
                        promise?.resolve(true)
                    }
                }
                // Set before the service starts so the receiver's id check passes.
                screenId = id
                startForegroundCompatible(
                    Intent(context, ScreenProjectionService::class.java)
                        .putExtra("ready", ready)
                )
            } catch (error: Exception) {
                screenId = null
                promise?.reject("E_SCREEN", "Screen sharing could not start.")
            }
        }
    }
    init {
        context.addActivityEventListener(listener)
        context.addLifecycleEventListener(this)
    }
    override fun getName() = "SajpeWebFeatures"
    /**
     * bridgeKey is a fresh random UUID each time the constants are built.
     */
    override fun getConstants(): MutableMap<String, Any> = hashMapOf("fileSave" to true, "qa" to true, "bridgeKey" to UUID.randomUUID().toString())
    private fun startForegroundCompatible(intent: Intent) {
        // API 26 and later require startForegroundService for a service that must run in the
        // foreground.
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent)
        else context.startService(intent)
    }
    /**
     * Empty handlers for the calls React Native's NativeEventEmitter makes; emit sends events
     * regardless.
     */
    @ReactMethod fun addListener(name: String) {}
    @ReactMethod fun removeListeners(count: Int) {}
    private fun emit(data: JSONObject) {
        // Events are dropped when no React instance is running.
        if (!context.hasActiveReactInstance()) return
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("sajpe:screen", data.toString())
    }
    @ReactMethod fun screenStart(id: String, promise: Promise) {
        main.post {
            // Ids must be 1 to 80 letters, digits or hyphens; a bad id is rejected with the same
            // E_BUSY code as a busy state.
            if (!id.matches(Regex("[a-zA-Z0-9-]{1,80}")) || pendingId != null || screenId != null) return@post promise.reject("E_BUSY", "Screen sharing is already active.")
            val activity = context.currentActivity ?: return@post promise.reject("E_ACTIVITY", "Open the app to share your screen.")
            try {
                pendingId = id
                pendingPromise = promise
                val projection = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                // The consent result comes back through the listener under requestCode.
                activity.startActivityForResult(projection.createScreenCaptureIntent(), requestCode)
            } catch (error: Exception) {
                pendingId = null
                pendingPromise = null
                promise.reject("E_SCREEN", "Screen permission could not open.")
            }
        }
    }
    @ReactMethod fun fileSaveStart(name: String, mime: String, size: Double, promise: Promise) {
        main.post {
            // JavaScript numbers arrive as Double, so only finite whole values pass: 1024.0
            // becomes 1024, while 1024.5 or NaN is rejected.
            if (size.isFinite() && size.rem(1.0) == 0.0)
                files.start(name, mime, size.toInt(), promise)
            else
                promise.reject("E_FILE_SIZE", "Invalid file size")
        }
    }
    @ReactMethod fun fileSaveChunk(id: String, data: String, promise: Promise) = files.chunk(id, data, promise)
    @ReactMethod fun fileSaveFinish(id: String, promise: Promise) = files.finish(id, promise)
    @ReactMethod fun fileSaveCancel(id: String, promise: Promise) = files.cancel(id, promise)
    @ReactMethod fun screenMessage(raw: String) {
        // Messages over 64,000 characters are ignored without reply.
        if (raw.length > 64_000) return
        main.post {
            try {
                val data = JSONObject(raw)
                // A stop that arrives while the consent screen is open rejects the waiting
                // promise, and the listener then drops the late result.
                if (data.optString("type") == "stop" && pendingId == data.optString("id")) {
                    pendingPromise?.reject("E_CANCELLED", "Screen sharing cancelled.")
                    pendingId = null
                    pendingPromise = null
                }
                // Only messages for the active share reach the bridge; a stop is forwarded first,
                // then clears screenId.
                if (data.optString("id") != screenId) return@post
                screen.receive(data)
                if (data.optString("type") == "stop") screenId = null
            } catch (_: Exception) {}
        }
    }
    @ReactMethod fun telecomContext(id: Double, name: String, video: Boolean, incoming: Boolean, accepted: Boolean, connected: Boolean) {
        // Ids must lie in [0, 2^53 − 1), the JavaScript safe-integer range; toLong truncates
        // fractions, so 12.7 becomes 12.
        if (!id.isFinite() || id < 0 || id >= 9007199254740991.0) return
        main.post {
            SajpeTelecom.context(context, id.toLong(), name, video, incoming, accepted, connected)
            updateMedia()
        }
    }
    @ReactMethod fun callContext(kind: String) {
        // Unknown kinds are ignored and leave callKind unchanged.
        if (kind !in setOf("none", "voice", "video", "group", "meeting")) return
        main.post {
            callKind = kind
            updateMedia()
        }
    }
    @ReactMethod fun media(audio: Boolean, video: Boolean) {
        main.post {
            mediaAudio = audio
            mediaVideo = video
            // Turning both audio and video off also tells SajpeTelecom the web side has closed.
            if (!audio && !video) SajpeTelecom.webClosed()
            updateMedia()
        }
    }
    @ReactMethod fun meeting(active: Boolean) {
        main.post {
            meetingActive = active
            updateMedia()
        }
    }
    private fun updateMedia() {
        try {
            // Bit flags telling MediaService which sources to keep running
            var sources = if (meetingActive || callKind == "group" || callKind == "meeting") {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            } else {
                0
            }
            if (SajpeTelecom.ownsAudio()) sources = sources or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            // Microphone and camera flags need their runtime permission, so requested media
            // without permission adds nothing and can leave sources at 0.
            if (mediaAudio && context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) sources = sources or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (mediaVideo && context.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) sources = sources or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            if (sources == 0) {
                context.stopService(Intent(context, MediaService::class.java))
                return
            }
            // An explicit callKind wins, then an active meeting, then video, else voice.
            val kind = when {
                callKind != "none" -> callKind
                meetingActive -> "meeting"
                mediaVideo -> "video"
                else -> "voice"
            }
            startForegroundCompatible(Intent(context, MediaService::class.java).putExtra("sources", sources).putExtra("kind", kind))
        } catch (_: Exception) {}
    }
    @ReactMethod fun liveLocation(raw: String, promise: Promise) {
        main.post {
            try {
                // Every require or JSON failure below falls to the catch and resolves false.
                require(raw.length < 2_000)
                val data = JSONObject(raw)
                val id = data.getLong("location")
                require(id > 0)
                if (data.optString("type") == "stop") {
                    // The stop is sent only if this location is the service's active one, and
                    // false is resolved either way.
                    if (LiveLocationService.activeId == id) {
                        context.startService(Intent(context, LiveLocationService::class.java).setAction("stop").putExtra("location", id))
                    }
                    return@post promise.resolve(false)
                }
                require(data.optString("type") == "start")
                require(context.currentActivity != null)
                // The WebView's cookie for WEB_ORIGIN is handed to the service, or an empty string
                // when none is set.
                val cookie = CookieManager.getInstance().getCookie(WEB_ORIGIN) ?: ""
                // The promise goes to this receiver, so on the start path this method resolves it
                // only if an exception is thrown first.
                val ready = LiveLocationReadyReceiver(promise, main)
                startForegroundCompatible(Intent(context, LiveLocationService::class.java).putExtra("location", id).putExtra("expires", data.getString("expires")).putExtra("csrf", data.getString("csrf")).putExtra("cookie", cookie).putExtra("ready", ready))
            } catch (_: Exception) {
                promise.resolve(false)
            }
        }
    }
    @ReactMethod fun pickContact(promise: Promise) {
        main.post {
            if (contactPromise != null) return@post promise.reject("E_BUSY", "Contact picker is already open.")
            try {
                // Throws IllegalStateException when no activity is in front, which the catch turns
                // into E_CONTACT.
                val activity = context.currentActivity ?: error("activity")
                contactPromise = promise
                // Picks one row from the phone-number table, which the listener then queries for
                // name and number.
                activity.startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 49318)
            } catch (_: Exception) {
                contactPromise = null
                promise.reject("E_CONTACT", "Contact picker could not open.")
            }
        }
    }
    @ReactMethod fun background() {
        main.post { context.currentActivity?.moveTaskToBack(true) }
    }
    @ReactMethod fun nonce(promise: Promise) =
        promise.resolve(UUID.randomUUID().toString())
    /**
     * Local state is cleared first, then the server request runs off the main thread, and the
     * cookies are expired back on main.
     */
    @ReactMethod fun clearChatSession(promise: Promise) { main.post {
        SajpeIncomingCalls.clearAll(context)
        context.getSharedPreferences("sajpe.push", Context.MODE_PRIVATE).edit().clear().apply()
        onHostDestroy()
        context.stopService(Intent(context, LiveLocationService::class.java))
        val manager = CookieManager.getInstance()
        val cookie = manager.getCookie(WEB_ORIGIN) ?: ""
        // Network calls cannot run on the main thread; the daemon flag keeps this thread from
        // holding the process open.
        Thread({
            var revoked = false
            try {
                // Redirects are not followed, so only a direct 200 counts; connecting is capped at
                // 3 seconds and the whole call at 8.
                OkHttpClient.Builder().followRedirects(false)
                    .connectTimeout(3, TimeUnit.SECONDS).callTimeout(8, TimeUnit.SECONDS).build()
                    .newCall(
                        Request.Builder().url("$WEB_ORIGIN/customer/sso/clear")
                            .header("Cookie", cookie).header("X-Sajpe-Logout", "1")
                            .header("Accept", "application/json").build()
                    ).execute().use { response ->
                        if (response.code == 200) {
                            val body = response.body?.string() ?: "{}"
                            // revoked is true only for a 200 whose JSON has status true; any
                            // failure leaves it false, but the cookies are still cleared.
                            revoked = JSONObject(body).optBoolean("status", false)
                        }
                    }
            } catch (_: Exception) {}
            main.post {
                // Max-Age=0 expires each cookie; the callbacks are nested so flush and resolve run
                // only after both are set.
                manager.setCookie(WEB_ORIGIN, "sajpe_customer_device=; Path=/; Max-Age=0; Secure; HttpOnly") {
                    manager.setCookie(WEB_ORIGIN, "sajpe_guest_profile=; Path=/; Max-Age=0; Secure") {
                        manager.flush()
                        promise.resolve(Arguments.createMap().apply { putBoolean("serverRevoked", revoked) })
                    }
                }
            }
        }, "SajpeSessionRevoke").apply { isDaemon = true }.start()
    } }
    /**
     * Runs the same reset as when the host is destroyed.
     */
    @ReactMethod fun closePage() = onHostDestroy()
    override fun onHostResume() {}
    override fun onHostPause() {}
    /**
     * Rejects any open consent request and resets screen and media state; callKind is left as is,
     * and MediaService keeps running while SajpeTelecom owns audio.
     */
    override fun onHostDestroy() {
        main.post {
            files.close()
            SajpeTelecom.webClosed()
            pendingPromise?.reject("E_CLOSED", "App closed.")
            pendingId = null
            pendingPromise = null
            screenId = null
            mediaAudio = false
            mediaVideo = false
            meetingActive = false
            screen.stop()
            if (!SajpeTelecom.ownsAudio()) context.stopService(Intent(context, MediaService::class.java))
        }
    }
    override fun invalidate() {
        // Listeners are removed first, then the reset is posted.
        context.removeActivityEventListener(listener)
        context.removeLifecycleEventListener(this)
        onHostDestroy()
        // Posted after onHostDestroy's work on the same handler, so release runs after
        // files.close.
        main.post { files.release() }
        super.invalidate()
    }

    companion object {
        /**
         * Read from a system property, falling back to the built-in default when the property is
         * unset.
         */
        internal val WEB_ORIGIN = System.getProperty("sajpe.web.origin", "https://chat.example")
    }
}
