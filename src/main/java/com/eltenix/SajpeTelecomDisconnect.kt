/*
 * Disconnects the session's call locally through its call control.
 */
package com.eltenix

import android.telecom.DisconnectCause
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class SajpeTelecomDisconnect(private val s: SajpeTelecom.Session) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Failures while disconnecting are ignored
    try {
      // Uses control if already set, else waits up to 5 seconds for ready; on timeout it returns
      // without disconnecting.
      val control = s.control ?: withTimeoutOrNull(5_000) { s.ready.await() } ?: return
      control.disconnect(DisconnectCause(DisconnectCause.LOCAL))
    } catch (e: Exception) {
    }
  }
}
