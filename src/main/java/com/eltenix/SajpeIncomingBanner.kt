package com.eltenix

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/** Small overlay shown over other apps while a call rings and the app is not on screen. */
object SajpeIncomingBanner {
  private var view: View? = null
  private var shown = 0L

  fun allowed(c: Context) = Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(c)

  fun visible(callId: Long) = view != null && shown == callId

  fun show(c: Context, item: JSONObject) {
    val callId = item.optLong("callId")
    if (visible(callId) || !allowed(c)) return
    remove()
    val app = c.applicationContext
    val banner = LinearLayout(app).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(32, 24, 32, 24)
      setBackgroundColor(Color.rgb(12, 26, 31))
      setOnClickListener { SajpeIncomingCalls.openSurface(app, item, false) }
      addView(TextView(app).apply {
        text = "${item.optString("name")}\n${if (item.optString("type") == "video") "Incoming video call" else "Incoming voice call"}"
        setTextColor(Color.WHITE)
      }, LinearLayout.LayoutParams(0, -2, 1f))
      addView(Button(app).apply {
        text = "Decline"
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(225, 35, 73))
        setOnClickListener { SajpeIncomingCalls.reject(app, item) }
      })
      addView(Button(app).apply {
        text = "Accept"
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(8, 127, 100))
        setOnClickListener { SajpeIncomingCalls.openSurface(app, item, true) }
      })
    }
    try {
      app.getSystemService(WindowManager::class.java).addView(banner, WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
        if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.TOP })
      view = banner
      shown = callId
    } catch (_: RuntimeException) {}
  }

  fun remove() {
    val banner = view ?: return
    view = null
    shown = 0
    try { banner.context.getSystemService(WindowManager::class.java).removeView(banner) } catch (_: RuntimeException) {}
  }
}
