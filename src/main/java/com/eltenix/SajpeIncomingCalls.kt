/*
 * Tracks a single ringing call for this device, stored as one JSON "active" entry in private
 * shared preferences and driven from the WebView's session cookies. lookup reads the server's call
 * list on the worker thread and posts show to the main thread. show saves the entry, starts a
 * 3-second poll and a timer that dismisses the call at expiry, and calls present, which picks
 * between the in-app banner, the call notification, the alert service and an in-process ringtone.
 * Every new show and every dismiss increments epoch, and a queued lookup, poll or timer does
 * nothing once epoch differs from the value it captured. Notification actions carry the entry's
 * token, which valid checks, and queueOpen, queueAccept, queueEnd and reject write a single
 * "pending" entry that takePending consumes once.
 */
package com.eltenix

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.webkit.CookieManager
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object SajpeIncomingCalls {
  /**
   * Base URL for every request and the origin whose cookies authenticate them; a system property
   * can override the default.
   */
  private val ORIGIN = System.getProperty("sajpe.origin", "https://chat.messenger.example")
  /**
   * Notification id shared by every post, cancel and foreground check below, so at most one call
   * notification exists at a time.
   */
  internal const val ID = 7654
  private val main = Handler(Looper.getMainLooper())
  /**
   * One daemon thread runs lookups and polls in submission order, so two network reads from this
   * object never overlap.
   */
  private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
    Thread(runnable, "SajpeIncomingState").apply { isDaemon = true }
  }
  /**
   * Generation counter: delayed work compares its captured value against this and skips itself
   * when they differ.
   */
  private val epoch = AtomicLong()
  private var webVisible = false
  private var nativeVisible = false
  /**
   * Id of the call whose native screen has been shown; notification stops attaching a full-screen
   * intent for that call.
   */
  private var fullScreenShown = 0L
  /**
   * Id of the call that show has taken over on this run; 0 means none.
   */
  private var managedCall = 0L
  private var webCall = 0L
  /**
   * Set only by alertServiceUnavailable; present and dismiss stop and clear it.
   */
  private var fallbackSound: SelectedPhoneSounds? = null
  /**
   * Redirects are not followed, so a 3xx answer counts as unsuccessful; connecting is capped at 2
   * s and the whole call at 4 s.
   */
  private val client = OkHttpClient.Builder().followRedirects(false)
    .connectTimeout(2, TimeUnit.SECONDS).callTimeout(4, TimeUnit.SECONDS).build()
  /**
   * Called after each show and each dismiss; a copy-on-write set lets callbacks register or
   * unregister while it is being iterated.
   */
  val listeners = CopyOnWriteArraySet<() -> Unit>()
  var onRing: (() -> Unit)? = null
  var onStop: (() -> Unit)? = null
  var onReturnToCall: (() -> Unit)? = null
  var onPendingAvailable: (() -> Unit)? = null
  /**
   * Receives the call id and whether the web call screen is not in use.
   */
  var onNotificationShown: ((Long, Boolean) -> Unit)? = null

  private fun prefs(c: Context) =
    c.getSharedPreferences("sajpe.incoming", Context.MODE_PRIVATE)

  /**
   * Returns the stored entry only before its expires time; an expired entry stays stored but reads
   * as null, and unparsable JSON also yields null.
   */
  fun active(c: Context) = try {
    prefs(c).getString("active", null)?.let(::JSONObject)
      ?.takeIf { it.optLong("expires") > System.currentTimeMillis() }
  } catch (_: Exception) { null }
  /**
   * A call counts as handled for 120 s after markHandled: marked at time t, it is handled until t
   * + 120000.
   */
  private fun handled(c: Context, id: Long) =
    prefs(c).getLong("handled.$id", 0L) > System.currentTimeMillis()
  private fun markHandled(c: Context, item: JSONObject) = prefs(c).edit()
    .putLong("handled.${item.optLong("callId")}", System.currentTimeMillis() + 120_000).apply()

  private fun cookie() = CookieManager.getInstance().getCookie(ORIGIN).orEmpty()

  /**
   * Returns null for a non-2xx reply or a body without "calls"; network exceptions reach the
   * caller.
   */
  private fun inbox(auth: String): JSONArray? = client.newCall(Request.Builder()
    .url("$ORIGIN/customer/calls/").header("Cookie", auth)
    .header("Accept", "application/json").build()).execute().use { response ->
      if (response.isSuccessful) JSONObject(response.body?.string() ?: "{}").optJSONArray("calls") else null
    }

  /**
   * An expectedId of 0 accepts any ringing call. ready is posted to the main thread on every path,
   * including a blank cookie, no matching call and a failure.
   */
  fun lookup(
    c: Context,
    expectedId: Long = 0,
    name: String = "",
    ready: (() -> Unit)? = null
  ) {
    val appContext = c.applicationContext
    val auth = cookie()
    if (auth.isBlank()) { ready?.let { action -> main.post { action() } }; return }
    // Captured before the network work, so a dismiss or another show in the meantime makes the
    // result be dropped at the main-thread post.
    val seenEpoch = epoch.get()
    worker.execute {
      try {
        val calls = inbox(auth) ?: return@execute
        val ringing = (0 until calls.length())
          .mapNotNull(calls::optJSONObject)
          .firstOrNull {
            // "mine" defaults to true, so a call that lacks the field is treated as outgoing and
            // skipped.
            !it.optBoolean("mine", true) && it.optString("status") == "ringing" &&
              (expectedId == 0L || it.optLong("id") == expectedId)
          } ?: return@execute
        // Skip calls this device already accepted or rejected.
        if (handled(appContext, ringing.optLong("id"))) return@execute

        // A caller name passed in wins; the chat's name only fills a blank one.
        var callerName = name
        var photo = ""
        // The chat lookup is optional: any failure leaves the name and the empty photo as they
        // are.
        try {
          client.newCall(Request.Builder().url("$ORIGIN/customer/chat/inbox")
            .header("Cookie", auth).header("Accept", "application/json").build()).execute()
            .use { response ->
              if (response.isSuccessful) {
                JSONObject(response.body?.string() ?: "{}").optJSONArray("chats")?.let { chats ->
                  for (index in 0 until chats.length()) {
                    val chat = chats.optJSONObject(index) ?: continue
                    if (chat.optLong("id") == ringing.optLong("chat_id")) {
                      if (callerName.isBlank()) callerName = chat.optString("name")
                      photo = chat.optString("avatar_url", "")
                      break
                    }
                  }
                }
              }
            }
        } catch (_: Exception) { Unit }

        // show runs on the main thread; without ring_remaining_ms the ring is assumed to last 60
        // s.
        main.post {
          if (epoch.get() == seenEpoch) show(appContext, ringing.optLong("id"), callerName,
            ringing.optString("type"), ringing.optBoolean("silent"), auth, seenEpoch, photo,
            ringing.optLong("ring_remaining_ms", 60_000))
        }
      } catch (_: Exception) {
        Unit
      } finally {
        // Also reached on the early returns above, since return@execute still runs the finally
        // block.
        ready?.let { action -> main.post { action() } }
      }
    }
  }

  private fun show(c: Context, callId: Long, name: String, type: String, silent: Boolean,
                   auth: String, serial: Long, photo: String, remainingMs: Long) {
    // Ignores ids of 0 or below and calls this device accepted or rejected within the last 120 s.
    if (callId <= 0 || handled(c, callId)) return
    val current = active(c)
    // A repeat for a call already stored and taken over keeps its token, name fallback and expiry,
    // so intents issued earlier stay valid and the ring is not extended.
    val same = current?.optLong("callId") == callId && managedCall == callId
    val item = JSONObject()
      .put("callId", callId)
      .put("token", if (same) current!!.getString("token") else UUID.randomUUID().toString())
      .put("name", name.replace(Regex("[\\p{Cc}\\p{Cf}]"), "").take(80)
        .ifBlank { if (same) current!!.optString("name", "SajPe Chat") else "SajPe Chat" })
      .put("type", type.takeIf { it == "video" } ?: "voice")
      .put("silent", silent).put("photo", photo)
      .put("expires", if (same) current!!.getLong("expires")
        else System.currentTimeMillis() + remainingMs.coerceIn(0, 60_000) + 3_000)
    prefs(c).edit().putString("active", item.toString()).apply()
    onStop?.invoke()
    // Only a new call bumps epoch, which cancels earlier polls and timers, then registers with
    // Telecom, starts polling and schedules the expiry dismissal; a repeat only re-notifies
    // listeners.
    if (!same) {
      managedCall = callId
      val nextEpoch = epoch.incrementAndGet()
      present(c)
      SajpeTelecom.incoming(c, callId, item.optString("name"), type == "video")
      poll(c, item, auth, nextEpoch)
      main.postDelayed({
        if (epoch.get() == nextEpoch) dismiss(c)
      }, maxOf(1L, item.getLong("expires") - System.currentTimeMillis()))
    }
    listeners.forEach { it() }
  }

  /**
   * Runs 3 s after scheduling on the worker and reschedules itself until it reaches a result,
   * epoch changes or the entry expires.
   */
  private fun poll(c: Context, item: JSONObject, auth: String, serial: Long) {
    worker.schedule({
      if (epoch.get() != serial) return@schedule
      try {
        val calls = inbox(auth)
        val ringing = calls?.let { all ->
          var nowRinging = false
          var nowActive = false
          for (index in 0 until all.length()) {
            val call = all.optJSONObject(index)
            if (call != null && call.optLong("id") == item.optLong("callId")) {
              nowRinging = call.optString("status") == "ringing" && call.optBoolean("mine", true).not()
              nowActive = call.optString("status") == "active"
            }
          }
          // A call missing from the list reads as -1 and ends the ring; a null list keeps polling.
          if (nowActive) 1 else if (nowRinging) 0 else -1
        }
        // 0 keeps polling; 1 means the call was answered, -1 means the ring has ended.
        if (ringing != null && ringing != 0) {
          main.post {
            if (epoch.get() == serial) {
              // Keep Telecom when the call became active; end it later if this device never accepted.
              dismiss(c, ringing == 1)
              if (ringing == 1) main.postDelayed({
                val callId = item.optLong("callId")
                if (!SajpeTelecom.accepted(callId)) SajpeTelecom.end(callId)
              }, 2_000)
            }
          }
          return@schedule
        }
      } catch (_: Exception) { Unit }
      // Failed reads also reschedule, so polling stops only on a result, an epoch change or
      // expiry.
      if (epoch.get() == serial && System.currentTimeMillis() < item.optLong("expires")) {
        poll(c, item, auth, serial)
      }
    }, 3, TimeUnit.SECONDS)
  }

  /**
   * Sends the same PendingIntent, with the same request code, as the notification's Accept or
   * content tap, so both routes arrive identically.
   */
  internal fun openSurface(c: Context, item: JSONObject, accept: Boolean) {
    try {
      action(c, item, if (accept) "accept" else "open",
        if (accept) 76541 else 76543).send()
    } catch (_: PendingIntent.CanceledException) {
      // A cancelled intent is ignored.
    }
  }

  /**
   * Reject goes to the broadcast receiver and every other action to the activity.
   * FLAG_UPDATE_CURRENT replaces extras on an existing intent with the same request code, so the
   * current token is delivered.
   */
  private fun action(c: Context, item: JSONObject, name: String, request: Int): PendingIntent {
    val intent = Intent(c, if (name == "reject") SajpeIncomingRejectReceiver::class.java
      else SajpeIncomingCallActivity::class.java)
      .putExtra("call_token", item.getString("token"))
      .putExtra("call_action", name)
    return if (name == "reject") PendingIntent.getBroadcast(c, request, intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    else PendingIntent.getActivity(c, request, intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  }

  /**
   * Records the web call id and recomputes the presentation.
   */
  fun webSurface(c: Context, id: Long) {
    webCall = id
    present(c)
  }
  fun refreshPresentation(c: Context) = present(c)

  fun hostVisible(c: Context, visible: Boolean) {
    webVisible = visible
    present(c)
  }

  fun nativeSurface(c: Context, visible: Boolean) {
    nativeVisible = visible
    // Showing the native screen records the current call; hiding it keeps that id, so no
    // full-screen intent returns for the same call.
    if (visible) fullScreenShown = active(c)?.optLong("callId") ?: 0
    present(c)
  }

  /**
   * Recomputes the presentation from the stored entry and visibility flags; with no active entry
   * only the banner is removed.
   */
  private fun present(c: Context) {
    val item = active(c)
    if (item == null) {
      SajpeIncomingBanner.remove()
      return
    }

    val keyguardLocked = c.getSystemService(KeyguardManager::class.java).isKeyguardLocked
    val screenInteractive = c.getSystemService(PowerManager::class.java).isInteractive
    // The banner appears only when neither the web nor the native call surface is visible and the
    // device is unlocked with the screen on.
    if (!webVisible && !nativeVisible && !keyguardLocked && screenInteractive) {
      SajpeIncomingBanner.show(c, item)
    } else SajpeIncomingBanner.remove()

    // Any in-process ringtone is stopped before re-notifying; alertServiceUnavailable can start it
    // again if the service still fails.
    fallbackSound?.stop()
    fallbackSound = null
    notify(c, item)
    // No alert service when the call is silent and Telecom is disabled, or when nothing can reach
    // the user: no web surface, notifications blocked and no banner for this call.
    if ((!SajpeTelecom.enabled() && item.optBoolean("silent")) ||
        (!webVisible && !canShowIncoming(c) &&
        !SajpeIncomingBanner.visible(item.optLong("callId")))) return
    val intent = Intent(c, SajpeIncomingAlertService::class.java)
    try {
      if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(intent) else c.startService(intent)
    } catch (_: Exception) {
      // Without the alert service, post the notification and ring in-process instead.
      alertServiceUnavailable(c)
    }
  }

  /**
   * False when the app's notifications are off, POST_NOTIFICATIONS is missing on 33+, or the user
   * lowered the channel below LOW (quiet) or HIGH (normal); a channel not yet created counts as
   * allowed.
   */
  fun canShowIncoming(c: Context, quiet: Boolean = false): Boolean {
    val manager = c.getSystemService(NotificationManager::class.java)
    if (!manager.areNotificationsEnabled()) return false
    if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(
        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
    if (Build.VERSION.SDK_INT >= 26) {
      val channelId = if (quiet) "sajpe-incoming-quiet-v1"
        else "sajpe-incoming-calls-v1"
      manager.getNotificationChannel(channelId)?.takeIf {
        it.importance < if (quiet) NotificationManager.IMPORTANCE_LOW
          else NotificationManager.IMPORTANCE_HIGH
      }?.let { return false }
    }
    return true
  }

  /**
   * True only when the web surface is visible and the device is unlocked with the screen on.
   */
  fun useWebCallScreen(c: Context) = webVisible &&
    !c.getSystemService(KeyguardManager::class.java).isKeyguardLocked &&
    c.getSystemService(PowerManager::class.java).isInteractive

  internal fun notification(
    c: Context,
    item: JSONObject,
    useCallStyle: Boolean = false
  ): Notification? {
    // Without notification permission, only build one while the in-app banner is showing.
    if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(
        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
        !SajpeIncomingBanner.visible(item.optLong("callId"))) return null
    val manager = c.getSystemService(NotificationManager::class.java)
    val silent = item.optBoolean("silent")
    val inAppExperience = useWebCallScreen(c) || SajpeIncomingBanner.visible(item.optLong("callId"))
    // Silent calls use the quiet channel, and an in-app banner or web screen uses a low-importance
    // in-app channel, so only the remaining case alerts at high importance.
    val channelId = if (silent) "sajpe-incoming-quiet-v1"
      else if (inAppExperience) "sajpe-incoming-in-app-v1"
      else "sajpe-incoming-calls-v1"
    if (Build.VERSION.SDK_INT >= 26) {
      manager.createNotificationChannel(NotificationChannel(channelId,
        if (silent) "Quiet incoming calls" else "Incoming calls",
        if (!silent && !inAppExperience) NotificationManager.IMPORTANCE_HIGH
          else NotificationManager.IMPORTANCE_LOW).apply {
          // The channel plays no sound itself.
          setSound(null, null)
          enableVibration(!silent)
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        })
    }
    // Each action has its own request code, so the three PendingIntents do not replace each other.
    val accept = action(c, item, "accept", 76541)
    val reject = action(c, item, "reject", 76542)
    val open = action(c, item, "open", 76543)
    val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(c, channelId)
      else Notification.Builder(c).setPriority(Notification.PRIORITY_MAX)
    builder.setSmallIcon(R.drawable.sajpe_notification)
      .setLargeIcon(SajpeNotificationLogo.bitmap(c))
      .setColor(0xff087f64.toInt())
      .setContentTitle(item.optString("name"))
      .setContentText(if (item.optString("type") == "video") "Incoming video call" else "Incoming voice call")
      .setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PUBLIC)
      .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(open)
      .addExtras(Bundle().apply { putLong("sajpe_call_id", item.optLong("callId")) })

    val keyguardLocked = c.getSystemService(KeyguardManager::class.java).isKeyguardLocked
    val screenInteractive = c.getSystemService(PowerManager::class.java).isInteractive
    val canUseFullScreenIntent = Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent()
    // The full-screen intent is attached only for a non-silent call whose native screen is neither
    // open nor already shown, with no in-app surface, and when Android 34+ allows it.
    if (!silent && !nativeVisible && fullScreenShown != item.optLong("callId") &&
        !inAppExperience && canUseFullScreenIntent)
      builder.setFullScreenIntent(action(c, item, "incoming", 76544), true)
    // CallStyle on 31+ when requested; otherwise plain Reject and Accept buttons.
    if (Build.VERSION.SDK_INT >= 31 && useCallStyle) {
      builder.setStyle(Notification.CallStyle.forIncomingCall(Person.Builder()
        .setName(item.optString("name")).setIcon(SajpeNotificationLogo.icon(c))
        .setImportant(true).build(), reject, accept))
    } else {
      builder.addAction(Notification.Action.Builder(null, "Reject", reject).build())
      builder.addAction(Notification.Action.Builder(null, "Accept", accept).build())
    }
    if (Build.VERSION.SDK_INT >= 26) {
      // The notification times out at the stored expiry, after at least 1 ms.
      builder.setTimeoutAfter(maxOf(1L, item.optLong("expires") - System.currentTimeMillis()))
    }
    return builder.build()
  }

  private fun notify(c: Context, item: JSONObject) {
    try {
      val manager = c.getSystemService(NotificationManager::class.java)
      // Use CallStyle only when the call notification is already held by a foreground service.
      val inForeground = manager.activeNotifications.any { status ->
        status.id == ID && (status.notification.flags and Notification.FLAG_FOREGROUND_SERVICE) != 0
      }
      // Nothing is posted when notification returns null.
      val initial = notification(c, item, useCallStyle = inForeground) ?: return
      try {
        manager.notify(ID, initial)
      } catch (_: IllegalArgumentException) {
        // A rejected CallStyle notification is retried with plain actions.
        notification(c, item, useCallStyle = false)?.let { manager.notify(ID, it) }
      }
      // The callback fires only when the channel may alert and a notification carrying this call
      // id is present in the active list.
      if (canShowIncoming(c, item.optBoolean("silent"))) {
        val published = manager.activeNotifications.any { status ->
          status.id == ID && status.notification.extras.getLong("sajpe_call_id") == item.optLong("callId")
        }
        if (published) onNotificationShown?.invoke(item.optLong("callId"), !useWebCallScreen(c))
      }
    } catch (_: RuntimeException) {
      SajpeDiagnostics.enqueue(JSONObject().put("kind", "handled_error")
        .put("error_code", "IllegalArgumentException").put("operation", "calls"))
    }
  }

  /**
   * Posts a plain notification and, unless the call is silent, starts one ringtone; the null check
   * keeps repeated calls from starting a second one.
   */
  internal fun alertServiceUnavailable(c: Context) {
    active(c)?.let { item ->
      try {
        notification(c, item, useCallStyle = false)?.let {
          c.getSystemService(NotificationManager::class.java).notify(ID, it)
        }
      } catch (_: RuntimeException) {
        // The fallback ringtone below still plays.
      }
      if (!item.optBoolean("silent") && fallbackSound == null) {
        fallbackSound = SelectedPhoneSounds(c.applicationContext).also {
          it.ring("incoming-call", false)
        }
      }
    }
  }

  /**
   * Returns the active entry only when the token matches the stored one; a null token or an
   * expired entry gives null.
   */
  fun valid(c: Context, token: String?): JSONObject? = active(c)?.takeIf {
    token != null && it.optString("token") == token
  }
  /**
   * The pending slot holds one entry, so a later queue call overwrites an unconsumed one.
   */
  fun queueOpen(c: Context, item: JSONObject) {
    prefs(c).edit().putString("pending", JSONObject()
      .put("callId", item.getLong("callId")).put("action", "open")
      .put("expires", item.getLong("expires")).toString()).apply()
    onPendingAvailable?.invoke()
  }
  /**
   * Marks the call accepted before dismiss so Telecom is left running, and marks it handled so
   * lookup and show ignore it for 120 s.
   */
  fun queueAccept(c: Context, item: JSONObject) {
    val callId = item.optLong("callId")
    SajpeTelecom.markAccepted(callId)
    markHandled(c, item)
    prefs(c).edit().putString("pending", JSONObject()
      .put("callId", item.getLong("callId")).put("action", "accept")
      .put("expires", item.getLong("expires")).toString()).apply()
    // The call is marked accepted, so dismiss() leaves Telecom running.
    dismiss(c)
    onPendingAvailable?.invoke()
  }

  /**
   * An end request stays valid for 15 s.
   */
  fun queueEnd(c: Context, id: Long) {
    prefs(c).edit().putString("pending", JSONObject().put("callId", id)
      .put("action", "end").put("expires", System.currentTimeMillis() + 15_000).toString()).apply()
    onPendingAvailable?.invoke()
  }

  /**
   * Removes the pending entry whether or not it is still valid; returns the raw JSON only before
   * its expiry, and null when it cannot be parsed.
   */
  fun takePending(c: Context): String? {
    val preferences = prefs(c)
    val item = preferences.getString("pending", null)
    preferences.edit().remove("pending").apply()
    return item?.takeIf { try { JSONObject(it).optLong("expires") > System.currentTimeMillis() }
      catch (_: Exception) { false } }
  }
  /**
   * A second reject within the handled window just runs done. Otherwise Telecom is ended, a
   * 60-second pending reject is queued, the call is dismissed and the server is told on a daemon
   * thread.
   */
  fun reject(c: Context, item: JSONObject, done: () -> Unit = {}) {
    if (handled(c, item.optLong("callId"))) {
      done()
      return
    }
    SajpeTelecom.end(item.optLong("callId"))
    markHandled(c, item)
    prefs(c).edit().putString("pending", JSONObject().put("callId", item.optLong("callId"))
      .put("action", "reject").put("expires", System.currentTimeMillis() + 60_000).toString()).apply()
    onPendingAvailable?.invoke()
    val auth = cookie()
    dismiss(c)
    Thread({
      try {
        // Parses the Cookie header into a name-to-value map; Set-Cookie values from the page
        // overwrite the same names, so "a=1; b=2" plus "b=3; Path=/" is sent as "a=1; b=3".
        val jar = auth.split(';').map(String::trim).filter { it.contains('=') }
          .associate { it.substringBefore('=') to it.substringAfter('=') }.toMutableMap()
        val csrf = client.newCall(Request.Builder().url("$ORIGIN/customer/chat")
          .header("Cookie", auth).build()).execute().use { page ->
            if (!page.isSuccessful) throw IllegalStateException()
            page.headers.values("Set-Cookie").forEach { cookie ->
              val value = cookie.substringBefore(';')
              if (value.contains('=')) jar[value.substringBefore('=')] = value.substringAfter('=')
            }
            // The token is read from a csrf-token meta tag whose name comes before its content;
            // when none matches, the exception skips the POST, and done still runs.
            Regex("""<meta[^>]+name=["']csrf-token["'][^>]+content=["']([^"']+)""")
              .find(page.body?.string().orEmpty())?.groupValues?.get(1) ?: throw IllegalStateException()
          }
        client.newCall(Request.Builder()
          .url("$ORIGIN/customer/calls/${item.getLong("callId")}/action")
          .header("Cookie", jar.entries.joinToString("; ") { "${it.key}=${it.value}" })
          .header("Accept", "application/json").header("X-CSRF-TOKEN", csrf)
          .header("Origin", ORIGIN)
          .post("{\"action\":\"reject\"}".toRequestBody("application/json".toMediaType())).build())
          .execute().use { response ->
            if (!response.isSuccessful && response.code != 409) {
              SajpeDiagnostics.enqueue(JSONObject().put("kind", "http_error").put("error_code", "APIError")
                .put("operation", "calls").put("http_status", response.code))
            }
          }
      } catch (_: Exception) {
        // Rejecting on the server is best effort; the callback still runs.
      } finally {
        main.post(done)
      }
    }, "SajpeRejectCall").apply { isDaemon = true }.start()
  }

  /**
   * Reads the call id before the entry is removed; Telecom is ended unless the caller preserves it
   * or the call was accepted. With no active entry the id is 0 and Telecom is left alone.
   */
  fun dismiss(c: Context, preserveTelecom: Boolean = false) {
    val callId = active(c)?.optLong("callId") ?: 0L
    if (callId > 0 && !preserveTelecom && !SajpeTelecom.accepted(callId)) {
      SajpeTelecom.end(callId)
    }
    SajpeIncomingBanner.remove()
    managedCall = 0
    fallbackSound?.stop()
    fallbackSound = null
    c.stopService(Intent(c, SajpeIncomingAlertService::class.java))
    // Invalidates every queued lookup, poll and expiry timer captured under the old value.
    epoch.incrementAndGet()
    prefs(c).edit().remove("active").apply()
    c.getSystemService(NotificationManager::class.java).cancel(ID)
    onStop?.invoke()
    listeners.forEach { it() }
  }

  /**
   * Ends Telecom through the no-argument call, drops any pending action, then dismisses.
   */
  fun clearAll(c: Context) {
    SajpeTelecom.end()
    prefs(c).edit().remove("pending").apply()
    dismiss(c)
  }
}
