package com.eltenix

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Hosts the JavaScript side: creates the bridge context and keeps the package's modules by name. */
class MainActivity : Activity() {
  lateinit var react: ReactApplicationContext
  lateinit var modules: Map<String, NativeModule>

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    react = ReactApplicationContext(applicationContext).also { it.currentActivity = this }
    modules = SajpeNativePackage().createNativeModules(react).associateBy { it.getName() }
    SajpeLockedCall.attach(this)
  }

  override fun onResume() {
    super.onResume()
    react.onHostResume(this)
    SajpeLockedCall.attach(this)
  }

  override fun onPause() {
    react.onHostPause()
    super.onPause()
  }

  override fun onDestroy() {
    react.onHostDestroy()
    modules.values.forEach { it.invalidate() }
    SajpeLockedCall.detach(this)
    super.onDestroy()
  }

  @Deprecated("Activity results reach the modules through the bridge")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    react.onActivityResult(this, requestCode, resultCode, data)
  }
}
