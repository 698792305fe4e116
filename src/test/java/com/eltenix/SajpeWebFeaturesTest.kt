package com.eltenix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.ResultReceiver
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.io.ByteArrayOutputStream
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SajpeWebFeaturesTest : SajpeHostTest() {
  private val web get() = module<SajpeWebFeatures>("SajpeWebFeatures")
  private fun result(request: Int, code: Int, data: Intent?) = shadowOf(activity).callOnActivityResult(request, code, data)
  /**
   * Parses the payload of the newest sajpe:screen event whose JSON has the given type, as found by
   * until; later events of other types are skipped.
   */
  private fun screen(type: String) = JSONObject(until { react.events.lastOrNull { it.first == "sajpe:screen" && JSONObject(it.second as String).optString("type") == type } }.second as String)

  @Test fun screenShareRunsOfferAnswerAndStops() {
    val promise = Promise()
    web.screenStart("s1", promise)
    idle()
    assertEquals(49317, shadowOf(activity).nextStartedActivityForResult.requestCode)
    result(49317, Activity.RESULT_OK, Intent())
    val start = shadowOf(activity.application).nextStartedService
    // Granting starts ScreenProjectionService, which Robolectric does not run by itself, so the
    // test creates it and delivers a start command before waiting on the promise.
    Robolectric.buildService(ScreenProjectionService::class.java, start).create().startCommand(0, 1)
    until { promise.takeIf { it.settled } }
    assertEquals(true, promise.value)
    assertTrue(screen("offer").getString("sdp").contains("m=video"))
    assertEquals("s1", screen("candidate").getString("id"))
    web.screenMessage("""{"id":"s1","type":"answer","sdp":"v=0\r\n"}""")
    web.screenMessage("""{"id":"s1","type":"stop"}""")
    screen("stopped")
    val denied = Promise()
    web.screenStart("s2", denied)
    idle()
    // A cancelled request must reject with E_DENIED, not resolve false.
    result(49317, Activity.RESULT_CANCELED, null)
    assertEquals("E_DENIED", until { denied.takeIf { it.settled } }.code)
  }

  @Test fun fileSaveWritesTheChunksToTheChosenDocument() {
    val target = Uri.parse("content://docs/a.txt")
    val bytes = ByteArrayOutputStream()
    shadowOf(activity.contentResolver).registerOutputStream(target, bytes)
    val opened = Promise()
    web.fileSaveStart("a.txt", "text/plain", 5.0, opened)
    idle()
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
    result(49320, Activity.RESULT_OK, Intent().setData(target))
    val session = (until { opened.takeIf { it.settled } }.value as WritableMap)["session"] as String
    // A chunk for an unknown session rejects with E_FILE_CHUNK; a chunk for the real session
    // resolves 5, the length of the text the document ends up with.
    assertEquals("E_FILE_CHUNK", call { web.fileSaveChunk("other", "aGVsbG8=", it) }.code)
    assertEquals(5, call { web.fileSaveChunk(session, "aGVsbG8=", it) }.value)
    assertEquals(true, call { web.fileSaveFinish(session, it) }.value)
    assertEquals("hello", bytes.toString())
    // Finishing closes the session, so finishing again rejects with E_FILE_SESSION.
    assertEquals("E_FILE_SESSION", call { web.fileSaveFinish(session, it) }.code)
  }

  @Test fun pickedContactGivesNameAndNumberAndCancelGivesNone() {
    // The test provider answers under the contacts authority, so reading the picked data uri gives
    // its fixed row.
    Robolectric.setupContentProvider(SajpeTestContacts::class.java, "com.android.contacts")
    val picked = Promise()
    web.pickContact(picked)
    idle()
    result(49318, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/1")))
    val contact = (until { picked.takeIf { it.settled } }.value as WritableArray).single() as WritableMap
    assertEquals(listOf("Ana"), contact["name"])
    assertEquals(listOf("+385 1 234"), contact["tel"])
    val cancelled = Promise()
    web.pickContact(cancelled)
    idle()
    result(49318, Activity.RESULT_CANCELED, null)
    // Cancelling resolves an empty array rather than rejecting.
    assertEquals(0, (until { cancelled.takeIf { it.settled } }.value as WritableArray).size)
  }

  @Test fun signOutClearsTheSessionOnTheServerAndTheCookies() {
    android.webkit.CookieManager.getInstance().setCookie(origin, "sajpe_customer_device=abc")
    activity.getSharedPreferences("sajpe.push", 0).edit().putString("binding", "x").apply()
    answer = { MockResponse().setBody("""{"status":true}""") }
    val result = call { web.clearChatSession(it) }.value as WritableMap
    assertEquals(true, result["serverRevoked"])
    val request = requests.single { it.path == "/customer/sso/clear" }
    // The logout call must send the cookie set above and X-Sajpe-Logout: 1, and the stored push
    // binding must be gone afterwards.
    assertEquals("sajpe_customer_device=abc", request.getHeader("Cookie"))
    assertEquals("1", request.getHeader("X-Sajpe-Logout"))
    assertNull(activity.getSharedPreferences("sajpe.push", 0).getString("binding", null))
  }
}
