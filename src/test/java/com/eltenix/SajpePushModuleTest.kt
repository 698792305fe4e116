/*
 * Checks the SajpePush module. Token resolves a non-blank value that stays the same across calls,
 * and rejects with E_PUSH_PERMISSION once notifications are disabled. Bind stores only a
 * well-formed id under binding in the sajpe.push preferences, and clear removes it.
 */
package com.eltenix

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SajpePushModuleTest : SajpeHostTest() {
  private val push get() = module<SajpePushModule>("SajpePush")

  @Test fun tokenResolvesOnlyWhenNotificationsAreAllowed() {
    val token = call { push.token(it) }.value as String
    assertTrue(token.isNotBlank())
    assertEquals(token, call { push.token(it) }.value)
    shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    assertEquals("E_PUSH_PERMISSION", call { push.token(it) }.code)
  }

  @Test fun bindKeepsAWellFormedIdAndClearForgetsIt() {
    val prefs = activity.getSharedPreferences("sajpe.push", 0)
    // A malformed id rejects with E_PUSH and leaves nothing stored.
    assertEquals("E_PUSH", call { push.bind("not-an-id", it) }.code)
    assertNull(prefs.getString("binding", null))
    val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
    assertEquals(true, call { push.bind(id, it) }.value)
    assertEquals(id, prefs.getString("binding", null))
    assertEquals(true, call { push.clear(it) }.value)
    assertNull(prefs.getString("binding", null))
  }
}
