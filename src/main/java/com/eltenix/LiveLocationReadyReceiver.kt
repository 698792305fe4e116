/*
 * Converts a result code from a ResultReceiver into a Promise that resolves true for code 0 and
 * false for any other code.
 */
package com.eltenix

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.facebook.react.bridge.Promise

internal class LiveLocationReadyReceiver(
  private val promise: Promise,
  handler: Handler
) : ResultReceiver(handler) {
  override fun onReceiveResult(code: Int, data: Bundle?) = promise.resolve(code == 0)
}
