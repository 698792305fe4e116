/*
 * Returns the current session, suspending until one is registered.
 */
package com.eltenix

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class SajpeTelecomAwaitSession : suspend (CoroutineScope) -> SajpeTelecom.Session {
  /**
   * Rechecks every 25 ms with no timeout, so it waits until cancelled if nothing registers.
   */
  override suspend fun invoke(scope: CoroutineScope): SajpeTelecom.Session {
    // Poll until a session has been registered
    while (SajpeTelecom.session == null) delay(25)
    return SajpeTelecom.session!!
  }
}
