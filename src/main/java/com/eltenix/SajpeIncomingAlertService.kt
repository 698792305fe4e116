package com.eltenix

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build

/** Holds the incoming-call notification in the foreground and rings while a call is active. */
class SajpeIncomingAlertService : Service() {
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val item = SajpeIncomingCalls.active(this)
    if (item == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    try {
      val notification = SajpeIncomingCalls.notification(this, item, useCallStyle = true) ?: error("No notification")
      if (Build.VERSION.SDK_INT >= 29) startForeground(SajpeIncomingCalls.ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
      else startForeground(SajpeIncomingCalls.ID, notification)
      if (!item.optBoolean("silent")) SajpeIncomingCalls.onRing?.invoke()
    } catch (_: Exception) {
      SajpeIncomingCalls.alertServiceUnavailable(this)
      stopSelf()
    }
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): Nothing? = null
}
