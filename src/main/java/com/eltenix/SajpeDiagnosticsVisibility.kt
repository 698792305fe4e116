/*
 * Counts resumed activities in SajpeDiagnostics.visible and stores the resume time from
 * elapsedRealtime in pulse; this works once it is registered as the application's activity
 * lifecycle callback.
 */
package com.eltenix

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock

class SajpeDiagnosticsVisibility internal constructor() : Application.ActivityLifecycleCallbacks {
  override fun onActivityResumed(a: Activity) {
    SajpeDiagnostics.visible++
    SajpeDiagnostics.pulse = SystemClock.elapsedRealtime()
  }
  override fun onActivityPaused(a: Activity) {
    // Clamped at zero, so a pause without a matching resume can't make the count negative.
    SajpeDiagnostics.visible = maxOf(0, SajpeDiagnostics.visible - 1)
  }
  override fun onActivityCreated(a: Activity, b: Bundle?) {}
  override fun onActivityDestroyed(a: Activity) {}
  override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
  override fun onActivityStarted(a: Activity) {}
  override fun onActivityStopped(a: Activity) {}
}
