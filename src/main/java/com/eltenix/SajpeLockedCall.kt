/*
 * Keeps one armed call at a time and, while it is armed, shows the attached activity over the
 * keyguard and turns the screen on. begin and context arm a call, and surface and media report its
 * progress. Each of these funnels into refresh, which sets the window flags, works out whether the
 * call is private (armed and locked, or forced), tells onState when that changes, and adds or
 * removes a full-screen cover. A 60-second timer and the cover's End call button can both lead to
 * finish, which disarms the call and moves the task back if the device is still locked.
 */
package com.eltenix

import android.app.Activity
import android.app.KeyguardManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Shows the attached activity over the keyguard while a call is armed and
 * covers it with a minimal native screen until the call surface is ready.
 */
object SajpeLockedCall {
  /**
   * Weak so a destroyed activity is not kept alive; refresh does nothing while it is empty.
   */
  private var host: WeakReference<Activity?> = WeakReference(null)
  private val main = Handler(Looper.getMainLooper())
  private var cover: LinearLayout? = null
  private var callId = 0L
  private var armed = false
  /**
   * Previous private result, so that only a transition into private resets surfaceReady.
   */
  private var lastPrivate = false
  private var mediaStarted = false
  private var surfaceReady = false
  /**
   * Last "callId:private" signature sent to onState, so listeners only hear about changes.
   */
  private var published = ""
  /**
   * True only when this object added FLAG_SECURE, so disarming clears the flag only if it set it,
   * and leaves one the activity set itself.
   */
  private var securedByUs = false

  var onState: ((Long, Boolean) -> Unit)? = null

  /**
   * When not armed this reports callId 0 and locked false; locked also needs a live host whose
   * keyguard is locked.
   */
  fun state(): JSONObject {
    val live = host.get()
    return JSONObject()
      .put("callId", if (armed) callId else 0L)
      .put("locked", armed && live?.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true)
  }

  fun context(id: Long, active: Boolean) {
    if (!active || id <= 0L) return
    // A new id re-arms through begin, which clears the progress flags and starts a fresh timeout;
    // setting mediaStarted afterwards keeps that timeout from finishing the call.
    if (!armed || callId != id) begin(id)
    mediaStarted = true
    refresh()
  }

  fun surface(id: Long, ready: Boolean) {
    if (!armed || id != callId) return
    surfaceReady = ready
    refresh()
  }

  fun begin(id: Long) {
    callId = id
    mediaStarted = false
    surfaceReady = false
    armed = true
    // If the same call is still armed without media after 60 s, it is finished. Timers left over
    // from replaced ids see a different callId and do nothing.
    main.postDelayed({ if (armed && callId == id && !mediaStarted) finish() }, 60_000)
  }

  fun attach(activity: Activity) {
    host = WeakReference(activity)
    refresh()
  }

  fun detach(activity: Activity) {
    // A late detach from an older activity after a newer attach is ignored.
    if (host.get() !== activity) return
    cover = null
    host.clear()
  }

  fun refresh(forcePrivate: Boolean = false) {
    val activity = host.get() ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      activity.setShowWhenLocked(armed)
      activity.setTurnScreenOn(armed)
    } else if (armed) {
      activity.window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    } else {
      activity.window.clearFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }

    // The flag is added only when it is missing, and securedByUs records that this object added
    // it.
    if (armed && activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE == 0) {
      securedByUs = true
      activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    } else if (!armed && securedByUs) {
      activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
      securedByUs = false
    }

    val isPrivate = armed && (
      forcePrivate || activity.getSystemService(KeyguardManager::class.java).isKeyguardLocked
      )
    // Entering the private state forces the cover back, even if the surface reported ready before
    // the device locked.
    if (isPrivate && !lastPrivate) surfaceReady = false
    lastPrivate = isPrivate

    // For example, armed call 42 on a locked device gives "42:true". Any unarmed state gives
    // "0:false", because isPrivate requires armed.
    val signature = "${if (armed) callId else 0L}:$isPrivate"
    if (signature != published) {
      published = signature
      onState?.invoke(if (armed) callId else 0L, isPrivate)
    }

    if (!isPrivate || surfaceReady) {
      cover?.let { (it.parent as? ViewGroup)?.removeView(it) }
      cover = null
      return
    }
    // The cover is already shown, so none is stacked on top of it.
    if (cover != null) return

    val density = activity.resources.displayMetrics.density
    cover = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(24, 48, 24, 48)
      setBackgroundColor(Color.rgb(12, 26, 31))
      // Clickable and focusable so that touches do not reach the views underneath.
      isClickable = true
      isFocusable = true
      importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
      addView(TextView(context).apply {
        text = "SajPe Chat"
        textSize = 28f
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
      })
      addView(TextView(context).apply {
        text = "Connecting call…\nCall controls are loading"
        textSize = 17f
        setTextColor(Color.rgb(168, 193, 186))
        gravity = Gravity.CENTER
        setPadding(0, 32, 0, 64)
      })
      addView(Button(context).apply {
        text = "End call"
        isAllCaps = false
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply {
          setColor(Color.rgb(225, 35, 73))
          cornerRadius = 40f * density
        }
        // Captures the id and passes it to SajpeIncomingCalls.queueEnd. If callId is still that id
        // 5 s later, the call is finished locally.
        setOnClickListener {
          isEnabled = false
          val ended = callId
          SajpeIncomingCalls.queueEnd(context, ended)
          main.postDelayed({ if (callId == ended) finish() }, 5_000)
        }
      }, LinearLayout.LayoutParams((180 * density).toInt(), (60 * density).toInt()))
    }
    // -1 is MATCH_PARENT for both dimensions, so the cover fills the content area.
    activity.addContentView(cover, ViewGroup.LayoutParams(-1, -1))
  }

  fun media(active: Boolean) {
    if (!armed) return
    // An inactive report ends the call only after media has started, so an early inactive report
    // does not finish a call that is still connecting.
    if (active) mediaStarted = true else if (mediaStarted) finish()
  }

  fun finish() {
    // Disarming before refresh makes refresh clear the lock flags and the flag this object added,
    // publish "0:false" and remove the cover.
    armed = false
    mediaStarted = false
    val activity = host.get()
    refresh()
    if (activity?.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true) {
      activity.moveTaskToBack(true)
    }
  }
}
