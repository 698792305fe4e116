package com.eltenix

import android.app.Application
import com.facebook.react.bridge.ReadableMap
import java.io.File
import com.facebook.react.bridge.WritableMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SajpeDeviceSoundsTest : SajpeHostTest() {
  private val folder get() = File((SajpeDiagnostics::class.java.getDeclaredField("app").apply { isAccessible = true }
    .get(null) as Application).filesDir, "sajpe-diagnostics")
  // Robolectric's android.system.Os.rename leaves the file as written: finish the rename it stands for.
  private fun written() = folder.listFiles()!!.filter { it.extension == "tmp" }.forEach { it.renameTo(File(folder, it.nameWithoutExtension + ".json")) }
  private val sounds get() = module<SajpeDeviceSoundsModule>("SajpeDeviceSounds")

  @Test fun settingsAndLockedCallStateReachTheScript() {
    assertEquals(false, call { sounds.permissionSetupDone(it) }.value)
    call { sounds.markPermissionSetupDone(it) }
    assertEquals(true, call { sounds.permissionSetupDone(it) }.value)
    sounds.lockedCallContext(5.0, true)
    assertEquals(5L, JSONObject(call { sounds.lockedCallState(it) }.value as String).getLong("callId"))
    assertEquals(5.0, (event("sajpe:locked-call-state").second as WritableMap)["callId"])
    SajpeLockedCall.finish()
  }

  @Test fun diagnosticsUploadDropsAcceptedReportsAndBacksOffWhenRefused() {
    val diagnostics = module<SajpeDiagnosticsModule>("SajpeDiagnostics")
    answer = { request ->
      if (request.path == "/api/mobile/diagnostics") MockResponse().setResponseCode(202)
        .setBody(JSONObject().put("report_id", JSONObject(request.body.clone().readUtf8()).getString("event_id")).toString())
      else MockResponse().setResponseCode(404)
    }
    val sent = call { diagnostics.record(ReadableMap(mapOf("kind" to "js_error", "operation" to "chat",
      "frames" to listOf("com.eltenix.SajpeCalls.start:12"))), it) }.value as String
    written()
    diagnostics.flush()
    assertTrue(until { requests.firstOrNull { it.body.clone().readUtf8().contains(sent) } }.body.clone().readUtf8().contains("com.eltenix.SajpeCalls.start:12"))
    until { File(folder, "$sent.json").takeUnless { it.exists() } }
    answer = { MockResponse().setResponseCode(500) }
    val kept = call { diagnostics.record(ReadableMap(mapOf("kind" to "js_error", "operation" to "inbox")), it) }.value as String
    assertNotEquals(sent, kept)
    written()
    diagnostics.flush()
    until { requests.firstOrNull { it.body.clone().readUtf8().contains(kept) } }
    val tried = requests.size
    diagnostics.flush()
    Thread.sleep(300)
    assertEquals(tried, requests.size)
    assertEquals(1, requests.count { it.body.clone().readUtf8().contains(sent) })
    assertTrue(File(folder, "$kept.json").exists())
  }
}
