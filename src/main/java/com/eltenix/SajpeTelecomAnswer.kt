/*
 * Accepts the matching incoming call and opens its surface, failing if the session was replaced,
 * is ending, or the call expired.
 */
package com.eltenix

import android.content.Context

internal class SajpeTelecomAnswer(
  private val s: SajpeTelecom.Session,
  private val app: Context,
  private val id: Long,
) : suspend (Int) -> Unit {
  override suspend fun invoke(value: Int) {
    if (SajpeTelecom.session !== s || s.ending) error("Call already ended")
    val incoming = SajpeIncomingCalls.active(app)?.takeIf { it.optLong("callId") == id }
    checkNotNull(incoming) { "Incoming call expired" }
    // Marking it accepted makes a later disconnect queue an end instead of rejecting the call.
    s.accepted = true
    s.activated = true
    SajpeIncomingCalls.openSurface(app, incoming, true)
  }
}
