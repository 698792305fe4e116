/*
 * Tears down a session once when its call disconnects, then clears the current session.
 */
package com.eltenix

import android.content.Context
import android.telecom.DisconnectCause

internal class SajpeTelecomDisconnected(
  private val s: SajpeTelecom.Session,
  private val app: Context,
  private val id: Long,
) : suspend (DisconnectCause) -> Unit {
  override suspend fun invoke(cause: DisconnectCause) {
    if (SajpeTelecom.session !== s || s.ending) return
    s.ending = true
    SajpeTelecom.retire(s.id)
    val incoming = SajpeIncomingCalls.active(app)?.takeIf { it.optLong("callId") == id }
    // Only a still-matching, unaccepted incoming call is rejected; any other case queues an end
    // for id.
    if (incoming != null && !s.accepted) SajpeIncomingCalls.reject(app, incoming)
    else SajpeIncomingCalls.queueEnd(app, id)
    SajpeTelecom.session = null
  }
}
