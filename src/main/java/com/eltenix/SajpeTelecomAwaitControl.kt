/*
 * Suspends on the session's ready deferred and returns the call control scope once it completes.
 */
package com.eltenix

import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.CoroutineScope

internal class SajpeTelecomAwaitControl(private val s: SajpeTelecom.Session) :
  suspend (CoroutineScope) -> CallControlScope {
  override suspend fun invoke(scope: CoroutineScope): CallControlScope = s.ready.await()
}
