/*
 * Saves a user-chosen file from base64 chunks sent by JavaScript. start opens the system
 * create-document picker and holds the promise until result gets the activity result, opens the
 * stream and returns a session id and chunk size. chunk, finish and cancel run on one
 * single-thread executor, so writes and cleanup run in call order. A main-thread timer rejects an
 * unanswered picker request or deletes a session left idle.
 */
package com.eltenix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.util.Base64

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.Executors

class SajpeFileSave(private val context: ReactApplicationContext) {
  private val main = Handler(Looper.getMainLooper())
  private val io = Executors.newSingleThreadExecutor()
  /**
   * Holds the promise from start until result or the timeout settles it; while set, a second start
   * is refused.
   */
  private var waiting: Promise? = null
  private var output: OutputStream? = null
  private var uri: Uri? = null
  @Volatile private var session: String? = null
  private var expected = 0
  private var written = 0
  /**
   * Written on the io thread and read by the timeout on the main thread.
   */
  @Volatile private var lastWrite = 0L
  // Expires a pending destination request, or an open session that has stopped receiving chunks.
  private val timeout = object : Runnable {
    override fun run() {
      if (waiting != null) {
        waiting?.reject("E_FILE_TIMEOUT", "Save destination request expired")
        waiting = null
        return
      }
      val id = session ?: return
      // A session last written 130 s ago is removed, while one written 40 s ago is checked again
      // in 30 s; cleanup rechecks the id so a session finished meanwhile is kept.
      if (System.currentTimeMillis() - lastWrite > 120_000L) {
        io.execute { if (session == id) cleanup() }
      } else {
        main.postDelayed(this, 30_000L)
      }
    }
  }

  fun start(name: String, mime: String, size: Int, promise: Promise) {
    // size must be between 1 and 15728640 bytes.
    if (waiting != null || session != null || size !in 1..15 * 1024 * 1024) {
      promise.reject("E_FILE_BUSY", "File is too large or another save is active")
      return
    }
    val activity = context.currentActivity
    if (activity == null) {
      promise.reject("E_FILE_ACTIVITY", "Open the app to save a file")
      return
    }
    // Control, format and slash characters become underscores, and a name that is blank after that
    // falls back to a default.
    val label = name.replace(Regex("[\\p{Cc}\\p{Cf}/\\\\]"), "_").take(180).ifBlank { "Attachment" }
    val type = mime.takeIf { it.matches(Regex("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+")) }
      ?: "application/octet-stream"
    try {
      expected = size
      waiting = promise
      activity.startActivityForResult(
        Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE).setType(type)
          .putExtra(Intent.EXTRA_TITLE, label),
        49320,
      )
      main.postDelayed(timeout, 120_000L)
    } catch (_: Exception) {
      waiting = null
      promise.reject("E_FILE_PICKER", "Save destination could not open")
    }
  }

  fun result(result: Int, data: Intent?) {
    val promise = waiting ?: return
    waiting = null
    main.removeCallbacks(timeout)
    val selected = data?.data
    if (result != Activity.RESULT_OK || selected == null) {
      promise.resolve(null)
      return
    }
    if (selected.scheme != "content") {
      promise.reject("E_FILE_URI", "Invalid save destination")
      return
    }
    try {
      output = context.contentResolver.openOutputStream(selected, "w")
        ?: error("No stream")
      uri = selected
      written = 0
      session = UUID.randomUUID().toString()
      lastWrite = System.currentTimeMillis()
      // The first idle check comes 125 s after opening, and then repeats while chunks keep
      // arriving.
      main.postDelayed(timeout, 125_000L)
      promise.resolve(Arguments.createMap().apply {
        putString("session", session)
        putInt("chunkBytes", 24576)
      })
    } catch (_: Exception) {
      cleanup()
      promise.reject("E_FILE_OPEN", "File destination is unavailable")
    }
  }

  fun chunk(id: String, data: String, promise: Promise) {
    // A limit of 32768 base64 characters decodes to at most 24576 bytes, the chunkBytes value
    // returned by result.
    if (session != id || data.length > 32768 ||
      !data.matches(Regex("[A-Za-z0-9+/]*={0,2}"))
    ) {
      promise.reject("E_FILE_CHUNK", "Invalid file save chunk")
      return
    }
    io.execute {
      try {
        val bytes = Base64.decode(data, Base64.NO_WRAP)
        // A chunk that is empty, too large, past the declared size or for an ended session fails
        // here, and the catch deletes the partial document.
        check(
          bytes.isNotEmpty() && bytes.size <= 24576 &&
            written + bytes.size <= expected && session == id,
        )
        output?.write(bytes) ?: error("Closed")
        written += bytes.size
        lastWrite = System.currentTimeMillis()
        promise.resolve(written)
      } catch (_: Exception) {
        if (session == id) cleanup()
        promise.reject("E_FILE_WRITE", "Unable to write file")
      }
    }
  }

  fun finish(id: String, promise: Promise) {
    io.execute {
      if (session != id) {
        promise.reject("E_FILE_SESSION", "Save session expired")
        return@execute
      }
      try {
        // The byte count must equal the size passed to start; otherwise the catch deletes the
        // partial file.
        check(written == expected)
        output?.flush()
        output?.close()
        output = null
        uri = null
        session = null
        main.removeCallbacks(timeout)
        promise.resolve(true)
      } catch (_: Exception) {
        if (session == id) cleanup()
        promise.reject("E_FILE_INCOMPLETE", "File save did not complete")
      }
    }
  }

  fun cancel(id: String, promise: Promise) {
    io.execute {
      if (session == id) cleanup()
      promise.resolve(true)
    }
  }

  /**
   * Closes the stream and deletes the partly written document. Any failure is ignored so the
   * fields are always reset.
   */
  private fun cleanup() {
    try { output?.close() } catch (_: Exception) {}
    output = null
    uri?.let { try { DocumentsContract.deleteDocument(context.contentResolver, it) } catch (_: Exception) {} }
    uri = null
    session = null
    main.removeCallbacks(timeout)
  }

  fun close() {
    waiting?.reject("E_FILE_CLOSED", "Page closed")
    waiting = null
    main.removeCallbacks(timeout)
    // Queued behind any pending chunk tasks, so it runs after they finish.
    io.execute { cleanup() }
  }

  /**
   * Stops the executor taking new tasks, while tasks already queued still run.
   */
  fun release() = io.shutdown()
}
