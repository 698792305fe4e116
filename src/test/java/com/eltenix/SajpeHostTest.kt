package com.eltenix

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the app does, with its servers pointed at a local MockWebServer. */
@RunWith(RobolectricTestRunner::class)
abstract class SajpeHostTest {
  lateinit var host: ActivityController<MainActivity>
  val activity get() = host.get()
  val react: ReactApplicationContext get() = activity.react

  @Before fun launch() {
    requests.clear()
    answer = { MockResponse().setResponseCode(404) }
    host = Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  @After fun close() {
    SajpeTelecom.end()
    idle()
    host.pause().stop().destroy()
    idle()
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> module(name: String) = activity.modules.getValue(name) as T

  fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

  fun <T : Any> until(check: () -> T?): T {
    val end = System.nanoTime() + 8_000_000_000L
    while (true) {
      idle()
      check()?.let { return it }
      check(System.nanoTime() < end) { "Timed out" }
      Thread.sleep(10)
    }
  }

  fun call(action: (Promise) -> Unit): Promise { val p = Promise(); action(p); return until { p.takeIf { it.settled } } }

  fun event(name: String) = until { react.events.lastOrNull { it.first == name } }

  companion object {
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    @Volatile var answer: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(404) }
    val server = MockWebServer().apply {
      dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request).also { requests += request }
      }
      start()
      val origin = url("/").toString().trimEnd('/')
      System.setProperty("sajpe.origin", origin)
      System.setProperty("sajpe.web.origin", origin)
      System.setProperty("sajpe.diagnostics.url", "$origin/api/mobile/diagnostics")
    }
    val origin: String get() = server.url("/").toString().trimEnd('/')
  }
}
