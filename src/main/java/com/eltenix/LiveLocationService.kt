package com.eltenix

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import java.time.OffsetDateTime
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Shares the device location with a chat until "expires": each fix is posted as JSON latitude,
 * longitude and accuracy to /customer/locations/{location} on the web origin. "ready" gets 0 once
 * the first fix is accepted, or 1 when sharing cannot run.
 */
class LiveLocationService : Service(), LocationListener {
  companion object { var activeId: Long? = null }

  private val main = Handler(Looper.getMainLooper())
  private val io = Executors.newSingleThreadExecutor()
  private val client = OkHttpClient.Builder().followRedirects(false)
    .connectTimeout(5, TimeUnit.SECONDS).callTimeout(10, TimeUnit.SECONDS).build()
  private val expire = Runnable { stopSelf() }
  private var ready: ResultReceiver? = null
  private var csrf = ""
  private var cookie = ""

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == "stop") {
      if (intent.getLongExtra("location", 0) == activeId) stopSelf()
      return START_NOT_STICKY
    }
    end()
    ready = intent?.getParcelableExtra("ready")
    try {
      if (Build.VERSION.SDK_INT >= 26) getSystemService(NotificationManager::class.java)
        .createNotificationChannel(NotificationChannel("sajpe-location", "Live location", NotificationManager.IMPORTANCE_LOW))
      val notification = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "sajpe-location") else Notification.Builder(this))
        .setSmallIcon(R.drawable.sajpe_notification)
        .setContentTitle("SajPe Chat")
        .setContentText("Sharing your live location")
        .setOngoing(true)
        .build()
      if (Build.VERSION.SDK_INT >= 29) startForeground(7653, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
      else startForeground(7653, notification)
      check(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
      val remaining = OffsetDateTime.parse(intent!!.getStringExtra("expires")).toInstant().toEpochMilli() - System.currentTimeMillis()
      check(remaining > 0)
      val location = intent.getLongExtra("location", 0)
      check(location > 0)
      csrf = intent.getStringExtra("csrf").orEmpty()
      cookie = intent.getStringExtra("cookie").orEmpty()
      val manager = getSystemService(LocationManager::class.java)
      val providers = manager.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }
      check(providers.isNotEmpty())
      activeId = location
      providers.forEach { manager.requestLocationUpdates(it, 10_000L, 0f, this, Looper.getMainLooper()) }
      main.postDelayed(expire, remaining)
    } catch (_: Exception) {
      answer(1)
      stopSelf()
    }
    return START_NOT_STICKY
  }

  override fun onLocationChanged(fix: Location) {
    val id = activeId ?: return
    val body = JSONObject().put("latitude", fix.latitude).put("longitude", fix.longitude)
      .put("accuracy", fix.accuracy.toDouble()).toString()
    io.execute {
      val accepted = try {
        client.newCall(Request.Builder().url("${SajpeWebFeatures.WEB_ORIGIN}/customer/locations/$id")
          .header("Cookie", cookie).header("X-CSRF-TOKEN", csrf).header("Accept", "application/json")
          .header("Origin", SajpeWebFeatures.WEB_ORIGIN)
          .post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { it.isSuccessful }
      } catch (_: Exception) { false }
      main.post {
        if (activeId != id) return@post
        if (accepted) answer(0) else if (ready != null) { answer(1); stopSelf() }
      }
    }
  }

  @Deprecated("Needed before API 29")
  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
  override fun onProviderEnabled(provider: String) {}
  override fun onProviderDisabled(provider: String) {}

  private fun answer(code: Int) {
    ready?.send(code, Bundle())
    ready = null
  }

  private fun end() {
    main.removeCallbacks(expire)
    getSystemService(LocationManager::class.java).removeUpdates(this)
    activeId = null
    answer(1)
  }

  override fun onBind(intent: Intent?): Nothing? = null

  override fun onDestroy() {
    end()
    io.shutdown()
    super.onDestroy()
  }
}
