package com.eltenix

internal class SajpeTelecomStartClosure1x4 : suspend () -> Unit {
  override suspend fun invoke() {
    throw IllegalStateException("Hold is not supported")
  }
}
