/*
 * Plays the phone's default ringtone for a call or meeting alert and posts a single chat-message
 * notification. ring() starts playback and schedules main-thread callbacks: a timeout that ends
 * the ring and, before API 28, a repeat task that restarts it. stop() cancels both and clears the
 * shared ringtone, owner and meetingAlert state. Because owner ties a ring to its id, stop(id)
 * ends only the matching ring. message() does not touch the ringtone state.
 */
package com.eltenix

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

class SelectedPhoneSounds(private val context: Context) {
  private val main = Handler(Looper.getMainLooper())
  private val manager = context.getSystemService(NotificationManager::class.java)
  private var ringtone: Ringtone? = null
  /**
   * Id of the current ring. It is set only once playback starts and is cleared by stop().
   */
  private var owner: String? = null
  /**
   * True when the current ring is a meeting alert. A meeting ring may replace only another meeting
   * ring.
   */
  private var meetingAlert = false
  /**
   * Posted by ring() with an 8 s delay for meetings and 60 s otherwise.
   */
  private val timeout = Runnable { stop() }
  // Restarts the ringtone periodically where Ringtone looping is unavailable (before API 28)
  private val repeat = object: Runnable { override fun run() {
    // Play is retried only after playback has ended. A failure tears everything down and does not
    // reschedule.
    try { ringtone?.takeIf { !it.isPlaying }?.play() } catch (_: Exception) { stop(); return }
    // stop() nulls ringtone, which ends this loop.
    if (ringtone != null) main.postDelayed(this, 1500)
  } }

  fun ring(id: String, meeting: Boolean) {
    // Drops ids that are not 1–80 letters, digits, colons, underscores or hyphens. Also drops a
    // repeat of the active id. A meeting cannot interrupt an active non-meeting ring, so after a
    // call ring, ring("m1", true) is ignored.
    if (!Regex("[a-zA-Z0-9:_-]{1,80}").matches(id) || owner == id && ringtone != null || meeting && ringtone != null && !meetingAlert) return
    // Any previous ring is cleared first, so a silent-mode return below still leaves nothing
    // playing.
    stop()
    try {
      // Stays silent unless the ringer mode is normal and no interruption filter is active.
      if (context.getSystemService(AudioManager::class.java).ringerMode != AudioManager.RINGER_MODE_NORMAL || manager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) return
      val sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE) ?: return
      ringtone = RingtoneManager.getRingtone(context, sound)?.apply {
        audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        if (Build.VERSION.SDK_INT >= 28) isLooping = true
      } ?: return
      // owner and meetingAlert are set here so later ring() and stop(id) checks see this ring.
      owner = id; meetingAlert = meeting; ringtone!!.play()
      if (Build.VERSION.SDK_INT < 28) main.postDelayed(repeat, 1500)
      main.postDelayed(timeout, if (meeting) 8000L else 60000L)
    } catch (_: Exception) { stop() }
  }

  fun stop(id: String? = null) {
    if (id != null && owner != id) return
    // Removing both callbacks first keeps a stale timeout or repeat from affecting a later ring.
    main.removeCallbacks(timeout); main.removeCallbacks(repeat)
    try { ringtone?.stop() } catch (_: Exception) {}; ringtone = null; owner = null; meetingAlert = false
  }

  fun message() {
    // On API 33+ nothing is posted without notification permission.
    if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
    try {
      val channel = "sajpe-chat-selected-phone-notification-v1"
      if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(NotificationChannel(channel, "SajPe chat messages", NotificationManager.IMPORTANCE_DEFAULT).apply { setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()) })
      val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(context, channel) else @Suppress("DEPRECATION") Notification.Builder(context).setSound(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION))
      builder.setSmallIcon(R.drawable.sajpe_notification).setContentTitle("SajPe Chat").setContentText("You have a new message").setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true)
      // The same constant serves as the request code and the notification id, so each new message
      // replaces the previous notification instead of stacking.
      context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { open -> open.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT; builder.setContentIntent(PendingIntent.getActivity(context, 9157301, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)) }
      manager.notify(9157301, builder.build())
    } catch (_: Exception) {}
  }
}
