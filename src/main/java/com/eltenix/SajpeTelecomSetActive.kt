/*
 * Fails unless the session is connected and not ending; otherwise does nothing.
 */
package com.eltenix

internal class SajpeTelecomSetActive(private val s: SajpeTelecom.Session) : suspend () -> Unit {
  override suspend fun invoke() {
    if (!s.connected || s.ending) error("Call not connected")
  }
}
