/*
 * Captures crash, hang, error and OS exit reports for the app, checks them against fixed
 * allowlists, and writes each one as a JSON file in private storage for a later batched upload.
 * install sets everything up once. It turns exit records from earlier processes into reports,
 * chains an uncaught exception handler, registers visibility callbacks, and starts a main-thread
 * heartbeat watchdog and a periodic flush. enqueue is the single entry point; it normalizes,
 * deduplicates and persists a report under lock. flush runs only on the single executor thread and
 * deletes each file once the server echoes its id, backing off exponentially after a failure.
 */
package com.eltenix

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.system.Os
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object SajpeDiagnostics {
  private lateinit var app: Application
  private val lock = Any()
  /**
   * Runs flush, both on schedule and on request; because it has one thread, failures and
   * nextAttempt are only read and written there, without locking.
   */
  private val executor = Executors.newSingleThreadScheduledExecutor { task ->
    Thread(task, "SajpeDiagnostics").apply { isDaemon = true }
  }
  /**
   * A separate thread, so hang checks keep running even while an upload holds the executor for up
   * to the 10-second call timeout.
   */
  private val watchdog = Executors.newSingleThreadScheduledExecutor { task ->
    Thread(task, "SajpeHangWatchdog").apply { isDaemon = true }
  }
  /**
   * Redirects are not followed, so a redirect response is not a 202 and is treated as a failed
   * upload.
   */
  private val client = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(5, TimeUnit.SECONDS)
    .callTimeout(10, TimeUnit.SECONDS)
    .build()
  // Number of started activities; maintained by the lifecycle callbacks.
  @Volatile @JvmField internal var visible = 0
  // Last time the main looper processed a posted heartbeat.
  @Volatile @JvmField internal var pulse = SystemClock.elapsedRealtime()
  /**
   * Allowlists used by enqueue: an unknown kind is rejected, while an unknown error code or
   * operation is replaced by a default.
   */
  private val kinds = setOf("native_crash", "js_fatal", "js_error", "handled_error", "http_error", "network_error", "slow_request", "app_hang", "os_crash", "os_exit")
  private val codes = setOf("Error", "TypeError", "RangeError", "ReferenceError", "SyntaxError", "APIError", "NetworkError", "NativeException", "OutOfMemoryError", "IllegalStateException", "IllegalArgumentException", "NullPointerException", "SecurityException", "UnsatisfiedLinkError", "RuntimeException", "NativeSignal", "OSANR", "MetricKitCrash", "MetricKitHang", "OSMemoryExit", "OSWatchdogExit", "SlowRequest", "Unknown")
  private val operations = setOf("startup", "login", "logout", "inbox", "chat", "contacts", "groups", "support", "profile", "settings", "account", "calls", "meetings", "channels", "status", "media", "location", "encryption", "realtime", "navigation", "unknown")
  /**
   * Consecutive upload failures; reset to 0 after any accepted report.
   */
  private var failures = 0
  private var nextAttempt = 0L
  private var installed = false
  private var hung = false
  /**
   * Maps a fingerprint to the wall time it was last enqueued, guarded by lock; the whole map is
   * cleared once it exceeds 200 entries.
   */
  private val lastSeen = mutableMapOf<String, Long>()

  /**
   * Created on each access if missing, which requires app to be set by install first.
   */
  private val folder: File get() = File(app.filesDir, "sajpe-diagnostics").apply { mkdirs() }

  @Synchronized
  fun install(application: Application) {
    // A second call is ignored, so handlers and schedules are never registered twice.
    if (installed) return
    installed = true
    app = application
    // Runs before the handlers are installed, turning exits recorded for earlier processes into
    // queued reports.
    collectPreviousExits()
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      runCatching {
        // Written synchronously to disk because the process is about to die, and uploaded on a
        // later launch; any failure here is swallowed so the handler chain still runs.
        enqueue(JSONObject().put("kind", "native_crash").put("error_code", error.javaClass.simpleName).put("operation", "startup").put("frames", JSONArray(error.stackTrace.take(24).map { "${it.className}.${it.methodName}:${maxOf(0, it.lineNumber)}" })))
      }
      // Without a prior handler, the process is killed directly and exits with status 10.
      if (previous == null) {
        Process.killProcess(Process.myPid())
        exitProcess(10)
      }
      previous.uncaughtException(thread, error)
    }
    application.registerActivityLifecycleCallbacks(SajpeDiagnosticsVisibility())
    val mainHandler = Handler(Looper.getMainLooper())
    watchdog.scheduleWithFixedDelay({
      runCatching {
        if (visible > 0 && !Debug.isDebuggerConnected()) {
          val silent = SystemClock.elapsedRealtime() - pulse
          // Main thread has not answered a heartbeat for over 10 seconds: report once per hang.
          if (silent > 10_000 && !hung) {
            hung = true
            enqueue(JSONObject().put("kind", "app_hang").put("error_code", "NativeException").put("operation", "navigation").put("duration_ms", minOf(silent, 600_000L)).put("frames", frames(Looper.getMainLooper().thread)))
          }
          // Silence between 3 and 10 seconds leaves the flag unchanged, so a main thread that
          // stalls repeatedly within one episode is reported only once.
          if (silent < 3_000) hung = false
        }
        // Posted every 2 seconds whether or not anything is visible, so pulse is recent when an
        // activity starts again.
        mainHandler.post { pulse = SystemClock.elapsedRealtime() }
      }
    }, 2, 2, TimeUnit.SECONDS)
    // The first flush comes 3 seconds after install, then 30 seconds after each run ends.
    executor.scheduleWithFixedDelay({ runCatching { flush() } }, 3, 30, TimeUnit.SECONDS)
  }

  /**
   * Returns the new report id, or "suppressed" for a duplicate; require throws
   * IllegalArgumentException when kind is not allowlisted.
   */
  fun enqueue(input: JSONObject): String = synchronized(lock) {
    val kind = input.optString("kind")
    require(kind in kinds)
    val operation = input.optString("operation", "unknown").takeIf { it in operations } ?: "unknown"
    val errorCode = input.optString("error_code").takeIf { it in codes } ?: "NativeException"
    val frames = JSONArray()
    val requested = input.optJSONArray("frames") ?: JSONArray()
    val count = minOf(24, requested.length())
    for (index in 0 until count) {
      val frame = requested.optString(index)
      // Keeps only frames shaped like js:line:column, or an allowlisted package prefix ending in
      // :number; others are dropped silently, and only the first 24 input entries are examined.
      if (frame.matches(Regex("js:[0-9]{1,8}:[0-9]{1,8}")) || frame.matches(Regex("(?:com\\.(?:eltenix|facebook|livekit|margelo)|org\\.webrtc|java|android|kotlin)\\.[A-Za-z0-9_.$<>-]+:[0-9]{1,7}"))) frames.put(frame)
    }
    // Identical reports within a minute are dropped, except crashes and reports from earlier processes.
    val fingerprint = kind + operation + errorCode + input.optInt("http_status", 0) + frames.toString()
    val now = System.currentTimeMillis()
    if (kind != "native_crash" && !input.has("native_time_ms") && now - (lastSeen[fingerprint] ?: 0L) < 60_000L) return@synchronized "suppressed"
    // The timestamp is refreshed even for reports that bypass suppression, so an identical
    // ordinary report within the next minute is dropped.
    lastSeen[fingerprint] = now
    if (lastSeen.size > 200) lastSeen.clear()

    val preferences = app.getSharedPreferences("sajpe.diagnostics", Context.MODE_PRIVATE)
    // Generated once and committed synchronously, so every later report from this installation
    // carries the same id.
    val installationId = preferences.getString("installation", null) ?: UUID.randomUUID().toString().also {
      preferences.edit().putString("installation", it).commit()
    }
    val reportId = UUID.randomUUID().toString()
    val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
    // longVersionCode exists from API 28; older devices fall back to the int versionCode.
    val build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
    val fallbackVersion = "${packageInfo.versionName ?: "unknown"}+$build"
    val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }
    val event = JSONObject()
      .put("installation", installationId)
      .put("event_id", reportId)
      .put("platform", "android")
      .put("kind", kind)
      .put("error_code", errorCode)
      .put("operation", operation)
      .put("app_version", input.optString("native_version", fallbackVersion).replace(Regex("[^0-9A-Za-z.+_-]"), "_").take(40))
      .put("os_version", Build.VERSION.RELEASE.replace(Regex("[^0-9A-Za-z._-]"), "_").take(40))
      .put("occurred_at", timestamp.format(Date(input.optLong("native_time_ms", System.currentTimeMillis()))))
      .put("frames", frames)
    // For example, a status of 700 is stored as 599 and -1 as 0.
    if (input.has("http_status")) event.put("http_status", input.optInt("http_status").coerceIn(0, 599))
    if (input.has("duration_ms")) event.put("duration_ms", input.optLong("duration_ms").coerceIn(0, 600_000))

    val directory = folder
    val pending = directory.listFiles { file -> file.extension == "json" }?.sortedWith(SajpeDiagnosticsOldestFirst()) ?: emptyList()
    // Keep at most 100 pending reports, dropping the oldest ones first.
    if (pending.size >= 100) pending.take(pending.size - 99).forEach { it.delete() }
    // Write to a temporary file and rename it so a partially written report is never uploaded.
    val temporary = File(directory, "$reportId.tmp")
    temporary.outputStream().use { stream ->
      stream.write(event.toString().toByteArray(Charsets.UTF_8))
      // Forces the bytes to storage before the rename makes the file visible to flush.
      stream.fd.sync()
    }
    Os.rename(temporary.absolutePath, File(directory, "$reportId.json").absolutePath)
    reportId
  }

  private fun collectPreviousExits() {
    // Both exit history and the process state summary need API 30.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    runCatching {
      val activityManager = app.getSystemService(ActivityManager::class.java)
      val preferences = app.getSharedPreferences("sajpe.diagnostics", Context.MODE_PRIVATE)
      val handled = preferences.getStringSet("os_exits", emptySet())?.toMutableSet() ?: mutableSetOf()
      // Examines the 10 most recent exits; each is handled once, keyed by timestamp and reason in
      // preferences.
      activityManager.getHistoricalProcessExitReasons(app.packageName, 0, 10).forEach { exit ->
        val exitKey = "${exit.timestamp}:${exit.reason}"
        if (exitKey !in handled) {
          // Exits with other reasons are marked handled without a report.
          val kindAndCode = when (exit.reason) {
            ApplicationExitInfo.REASON_ANR -> "app_hang" to "OSANR"
            ApplicationExitInfo.REASON_SIGNALED -> "os_exit" to "NativeSignal"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "os_exit" to "OSMemoryExit"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "os_crash" to "NativeSignal"
            else -> null
          }
          if (kindAndCode != null) {
            val previousVersion = exit.processStateSummary?.toString(Charsets.UTF_8).orEmpty()
            // Reads back the tag that this method stores at the end of each launch; a missing or
            // malformed tag yields "unknown".
            val previousBuild = if (previousVersion.matches(Regex("SajpeBuild:[0-9A-Za-z.+_-]{1,40}"))) {
              previousVersion.removePrefix("SajpeBuild:")
            } else {
              "unknown"
            }
            enqueue(JSONObject()
              .put("kind", kindAndCode.first)
              .put("error_code", kindAndCode.second)
              .put("operation", "startup")
              .put("native_version", previousBuild)
              .put("native_time_ms", exit.timestamp))
          }
          handled.add(exitKey)
        }
      }
      // Sorting the keys as strings and keeping the last 100 retains the newest entries as long as
      // the timestamps have the same number of digits.
      preferences.edit().putStringSet("os_exits", handled.sorted().takeLast(100).toSet()).commit()
      // Store the current build in the exit summary so the next launch can attribute this process's exit.
      val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
      // The 11-character prefix plus up to 40 version characters gives 51, which matches the 1–40
      // character check applied on the next launch.
      val summary = "SajpeBuild:${packageInfo.versionName ?: "unknown"}+${packageInfo.longVersionCode}".take(51).toByteArray(Charsets.UTF_8)
      activityManager.setProcessStateSummary(summary)
    }
  }

  fun requestFlush() {
    // Queued on the same single thread as the scheduled flush, so the two never run at the same
    // time.
    executor.execute { runCatching { flush() } }
  }

  private fun flush() {
    // During backoff, the whole flush is skipped.
    if (System.currentTimeMillis() < nextAttempt) return
    // Listed under lock so that it does not interleave with pruning and renaming in enqueue; at
    // most the 5 oldest files are handled per run.
    val batch = synchronized(lock) { folder.listFiles { file -> file.extension == "json" }?.sortedWith(SajpeDiagnosticsOldestFirst())?.take(5) ?: emptyList() }
    for (file in batch) {
      // A listed file may have been pruned by enqueue after the listing.
      if (!file.exists()) continue
      val payload = file.readText()
      // Oversized reports are discarded instead of sent.
      if (payload.length > 24_000) {
        file.delete()
        continue
      }
      val request = Request.Builder()
        .url(System.getProperty("sajpe.diagnostics.url", "https://diagnostics.example/api/mobile/diagnostics"))
        .header("Accept", "application/json")
        .post(payload.toRequestBody("application/json".toMediaType()))
        .build()
      val accepted = runCatching {
        client.newCall(request).execute().use { response ->
          val body = response.body?.string()?.take(1000).orEmpty()
          // A report counts as delivered only on a 202 whose body has a report_id equal to this
          // file's name, the event id; any exception, including an unparseable body, counts as a
          // failure.
          response.code == 202 && JSONObject(body).optString("report_id") == file.nameWithoutExtension
        }
      }.getOrDefault(false)
      if (!accepted) {
        // Exponential backoff, capped at 15 minutes.
        failures++
        nextAttempt = System.currentTimeMillis() + minOf(900_000L, (1L shl minOf(5, failures)) * 30_000L)
        // Stopping at the first failure leaves the remaining files in place for the next attempt.
        return
      }
      file.delete()
      failures = 0
    }
  }

  /**
   * Samples another thread's current stack, here the main thread's, keeping up to 24 allowlisted
   * frames as Class.method:line with negative line numbers shown as 0, the same form that enqueue
   * accepts.
   */
  private fun frames(thread: Thread): JSONArray = JSONArray(
    thread.stackTrace.filter {
      it.className.startsWith("com.eltenix.") ||
        it.className.startsWith("com.facebook.") ||
        it.className.startsWith("com.livekit.") ||
        it.className.startsWith("com.margelo.") ||
        it.className.startsWith("org.webrtc.") ||
        it.className.startsWith("java.") ||
        it.className.startsWith("android.") ||
        it.className.startsWith("kotlin.")
    }.take(24).map { "${it.className}.${it.methodName}:${maxOf(0, it.lineNumber)}" }
  )

}
