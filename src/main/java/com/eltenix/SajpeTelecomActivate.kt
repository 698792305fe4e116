/*
 * Suspend callback that hands its captured session to SajpeTelecom.activate, ignoring the scope.
 */
package com.eltenix

import kotlinx.coroutines.CoroutineScope

internal class SajpeTelecomActivate(private val s: SajpeTelecom.Session) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    SajpeTelecom.activate(s)
  }
}
