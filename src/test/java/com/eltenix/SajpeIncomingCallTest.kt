package com.eltenix

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.webkit.CookieManager
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SajpeIncomingCallTest : SajpeHostTest() {
  private val sounds get() = module<SajpeDeviceSoundsModule>("SajpeDeviceSounds")
  private val notifications get() = shadowOf(activity.getSystemService(NotificationManager::class.java))

  @Before fun signedIn() {
    shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    CookieManager.getInstance().setCookie(origin, "sajpe_session=s1")
  }

  private fun ringing(id: Long): Notification {
    answer = { request ->
      when (request.path) {
        "/customer/calls/" -> MockResponse().setBody("""{"calls":[{"id":$id,"status":"ringing","mine":false,"type":"video","chat_id":3}]}""")
        "/customer/chat/inbox" -> MockResponse().setBody("""{"chats":[{"id":3,"name":"Ana"}]}""")
        "/customer/chat" -> MockResponse().addHeader("Set-Cookie", "XSRF=x1; Path=/").setBody("""<meta name="csrf-token" content="tok">""")
        else -> MockResponse().setBody("{}")
      }
    }
    sounds.ring("incoming-call", false)
    return until { notifications.getNotification(7654)?.takeIf { it.extras.getLong("sajpe_call_id") == id } }
  }

  @Test fun declineFromTheNotificationRejectsOnTheServer() {
    val notification = ringing(41)
    assertEquals("Ana", notification.extras.getString(Notification.EXTRA_TITLE))
    val alert = Robolectric.buildService(SajpeIncomingAlertService::class.java,
      until { shadowOf(activity.application).nextStartedService }).create().startCommand(0, 1).get()
    assertEquals(Notification.CallStyle::class.java, Notification.Builder.recoverBuilder(activity, shadowOf(alert).lastForegroundNotification).style?.javaClass)
    notification.actions.single { it.title == "Reject" }.actionIntent.send()
    val action = until { requests.firstOrNull { it.path == "/customer/calls/41/action" } }
    assertEquals("tok", action.getHeader("X-CSRF-TOKEN"))
    assertTrue(action.getHeader("Cookie")!!.contains("XSRF=x1"))
    assertEquals("reject", JSONObject(call { sounds.takePendingAction(it) }.value as String).getString("action"))
    assertNull(SajpeIncomingCalls.active(activity))
  }

  @Test fun acceptFromTheNotificationQueuesTheCallAndAStaleOneIsIgnored() {
    val accept = shadowOf(ringing(42).actions.single { it.title == "Accept" }.actionIntent).savedIntent
    Robolectric.buildActivity(SajpeIncomingCallActivity::class.java, Intent(accept).putExtra("call_token", "stale")).setup()
    assertNull(call { sounds.takePendingAction(it) }.value)
    Robolectric.buildActivity(SajpeIncomingCallActivity::class.java, accept).setup()
    val pending = JSONObject(call { sounds.takePendingAction(it) }.value as String)
    assertEquals(42L, pending.getLong("callId"))
    assertEquals("accept", pending.getString("action"))
    assertTrue(SajpeTelecom.accepted(42))
  }
}
