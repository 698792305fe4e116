/*
 * Runs a foreground service with an ongoing notification while screen capture is active. A start
 * intent may carry a ResultReceiver under "ready", which gets code 0 once startForeground
 * succeeds, or code 1 on any exception, after which the service stops itself. The notification's
 * Stop sharing button sends the "stop" action, which invokes the static stopCapture hook and ends
 * the service. onDestroy also invokes the hook and then clears it, so destroying the service
 * reaches whatever cleanup was registered.
 */
package com.eltenix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver

/** Foreground service required by Android while MediaProjection capture is active. */
class ScreenProjectionService : Service() {
  /**
   * Process-wide cleanup hook, which ScreenCaptureBridge.stop sets to null.
   */
  companion object { var stopCapture: (() -> Unit)? = null }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == "stop") {
      stopCapture?.invoke()
      stopSelf()
      return START_NOT_STICKY
    }
    val ready = intent?.getParcelableExtra<ResultReceiver>("ready")
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
          NotificationChannel("sajpe-screen", "Screen sharing", NotificationManager.IMPORTANCE_LOW)
        )
      }
      val stopIntent = PendingIntent.getService(
        this, 1, Intent(this, ScreenProjectionService::class.java).setAction("stop"),
        PendingIntent.FLAG_IMMUTABLE
      )
      val openIntent = PendingIntent.getActivity(
        this, 2, Intent(this, MainActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE
      )
      val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "sajpe-screen") else Notification.Builder(this))
        .setSmallIcon(R.drawable.sajpe_notification)
        .setContentTitle("SajPe screen sharing")
        .setContentText("Your selected screen is being shared")
        .setContentIntent(openIntent)
        .setOngoing(true)
        .addAction(Notification.Action.Builder(null, "Stop sharing", stopIntent).build())
        .build()
      // From Android Q on, startForeground is given the media projection service type.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(7651, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
      } else startForeground(7651, notification)
      ready?.send(0, Bundle())
    } catch (_: Exception) {
      ready?.send(1, Bundle())
      stopSelf()
    }
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): Nothing? = null

  override fun onDestroy() {
    stopCapture?.invoke()
    stopCapture = null
    super.onDestroy()
  }
}
