package com.eltenix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The incoming-call notification's Decline action. */
class SajpeIncomingRejectReceiver : BroadcastReceiver() {
  override fun onReceive(c: Context, intent: Intent) {
    val item = SajpeIncomingCalls.valid(c, intent.getStringExtra("call_token")) ?: return
    val pending = goAsync()
    SajpeIncomingCalls.reject(c, item) { pending.finish() }
  }
}
