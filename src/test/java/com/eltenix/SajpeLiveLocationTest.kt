/*
 * Exercises live-location sharing through SajpeWebFeatures. Start launches LiveLocationService,
 * which the test runs by hand from the recorded intent. With fine location granted, a simulated
 * GPS fix is posted to the mock server and the start promise resolves true. Stop launches a second
 * intent that has to reach the same running service before it is destroyed, which leaves activeId
 * null.
 */
package com.eltenix

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.facebook.react.bridge.Promise
import java.time.Instant
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SajpeLiveLocationTest : SajpeHostTest() {
  private val web get() = module<SajpeWebFeatures>("SajpeWebFeatures")
  /**
   * Location id 7 becomes the post's path segment and activeId, and csrf t comes back as the
   * X-CSRF-TOKEN header. Expires is ten minutes ahead, as an ISO-8601 instant.
   */
  private fun start(promise: Promise) = web.liveLocation("""{"type":"start","location":7,"expires":"${Instant.now().plusSeconds(600)}","csrf":"t"}""", promise)
  /**
   * Reads the intent that start recorded, so it must be called after start, because Robolectric
   * records started services but does not run them.
   */
  private fun service() = Robolectric.buildService(LiveLocationService::class.java, until { shadowOf(activity.application).nextStartedService }).create().startCommand(0, 1)

  @Test fun sharingPostsEachFixUntilStopped() {
    shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    answer = { MockResponse().setResponseCode(204) }
    val promise = Promise()
    start(promise)
    val running = service()
    assertEquals(7L, LiveLocationService.activeId)
    shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
      latitude = 45.8; longitude = 16.0; accuracy = 12f
    })
    until { promise.takeIf { it.settled } }
    assertEquals(true, promise.value)
    val post = requests.single()
    assertEquals("/customer/locations/7", post.path)
    assertEquals("t", post.getHeader("X-CSRF-TOKEN"))
    assertEquals(45.8, JSONObject(post.body.readUtf8()).getDouble("latitude"), 0.0)
    assertEquals(false, call { web.liveLocation("""{"type":"stop","location":7}""", it) }.value)
    // Hands the stop intent to the running service as start id 2, as the system would.
    running.withIntent(shadowOf(activity.application).nextStartedService).startCommand(0, 2)
    running.destroy()
    assertNull(LiveLocationService.activeId)
  }

  @Test fun sharingWithoutPermissionAnswersFalse() {
    val promise = Promise()
    start(promise)
    service()
    // Without the permission, start resolves false rather than rejecting.
    assertEquals(false, until { promise.takeIf { it.settled } }.value)
    assertNull(LiveLocationService.activeId)
  }
}
