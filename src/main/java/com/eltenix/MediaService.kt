package com.eltenix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build

/**
 * Keeps call and meeting media running in the foreground. "sources" holds the foreground service
 * types to claim (ServiceInfo's media playback, phone call, camera, microphone) and "kind" the
 * call kind; a new start updates both. Tapping the notification returns to the call.
 */
class MediaService : Service() {
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val sources = intent?.getIntExtra("sources", 0) ?: 0
    if (sources == 0) {
      stopSelf()
      return START_NOT_STICKY
    }
    val text = when (intent?.getStringExtra("kind")) {
      "video" -> "Video call in progress"
      "group" -> "Group call in progress"
      "meeting" -> "Meeting in progress"
      else -> "Voice call in progress"
    }
    try {
      if (Build.VERSION.SDK_INT >= 26) getSystemService(NotificationManager::class.java)
        .createNotificationChannel(NotificationChannel("sajpe-media", "Ongoing calls", NotificationManager.IMPORTANCE_LOW))
      val open = PendingIntent.getActivity(this, 76545, Intent(this, SajpeIncomingCallActivity::class.java)
        .putExtra("call_action", "return"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      val notification = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "sajpe-media") else Notification.Builder(this))
        .setSmallIcon(R.drawable.sajpe_notification)
        .setContentTitle("SajPe Chat")
        .setContentText(text)
        .setCategory(Notification.CATEGORY_CALL)
        .setContentIntent(open)
        .setOngoing(true)
        .build()
      if (Build.VERSION.SDK_INT >= 29) startForeground(7652, notification, sources)
      else startForeground(7652, notification)
    } catch (_: Exception) {
      stopSelf()
    }
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): Nothing? = null
}
