package com.eltenix

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SajpeCallTest : SajpeHostTest() {
  private val web get() = module<SajpeWebFeatures>("SajpeWebFeatures")
  private val route get() = module<SajpeAudioRouteModule>("SajpeAudioRoute")

  @Test fun audioRouteListsAndSelectsTelecomEndpoints() {
    web.telecomContext(31.0, "Ana", true, false, true, true)
    val state = call { route.start(true, it) }.value as WritableMap
    assertEquals(true, state["telecom"])
    assertEquals("speaker", state["selected"])
    assertEquals(listOf("earpiece", "speaker"), (state["devices"] as WritableArray).map { (it as WritableMap)["kind"] })
    assertEquals(true, (call { route.select("earpiece", it) }.value as WritableMap)["active"])
    assertEquals("earpiece", (call { route.getState(it) }.value as WritableMap)["selected"])
    assertEquals("E_TELECOM", call { route.select("bluetooth", it) }.code)
    web.telecomContext(0.0, "", false, false, false, false)
    idle()
    assertNull(SajpeTelecom.session)
  }

  @Test fun mediaServiceHoldsTheCallsSourcesAndReturnsToTheCall() {
    shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    web.callContext("group")
    web.media(true, true)
    idle()
    val last = generateSequence { shadowOf(activity.application).nextStartedService }.last()
    assertEquals(0x82, last.getIntExtra("sources", 0))
    assertEquals("group", last.getStringExtra("kind"))
    val service = Robolectric.buildService(MediaService::class.java, Intent(activity, MediaService::class.java)
      .putExtra("sources", 0x82).putExtra("kind", "group")).create().startCommand(0, 1).get()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Group call in progress", notification.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(0x82, service.foregroundServiceType)

    val back = shadowOf(notification.contentIntent).savedIntent
    Robolectric.buildActivity(SajpeIncomingCallActivity::class.java, back).setup()
    event("sajpe:return-to-call")
    assertEquals(true, call { module<SajpeDeviceSoundsModule>("SajpeDeviceSounds").takeReturnToCall(it) }.value)

    web.callContext("none")
    web.media(false, false)
    idle()
    assertNotNull(shadowOf(activity.application).nextStoppedService)
  }
}
