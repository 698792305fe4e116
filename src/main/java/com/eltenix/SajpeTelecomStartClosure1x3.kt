package com.eltenix

internal class SajpeTelecomStartClosure1x3(private val s: SajpeTelecom.Session) : suspend () -> Unit {
  override suspend fun invoke() {
    if (!s.connected || s.ending) error("Call not connected")
  }
}
