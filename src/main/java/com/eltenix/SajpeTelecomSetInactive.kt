/*
 * Always rejects a hold request by throwing IllegalStateException.
 */
package com.eltenix

internal class SajpeTelecomSetInactive : suspend () -> Unit {
  override suspend fun invoke() {
    throw IllegalStateException("Hold is not supported")
  }
}
