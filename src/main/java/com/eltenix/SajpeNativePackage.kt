/*
 * Registers the app's native modules with React Native. createNativeModules builds five modules,
 * each on the given application context, and createViewManagers returns none, so this package adds
 * no native UI components.
 */
package com.eltenix

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SajpeNativePackage : ReactPackage {
  override fun createNativeModules(c: ReactApplicationContext): List<NativeModule> =
    listOf(
      SajpePushModule(c),
      SajpeAudioRouteModule(c),
      SajpeWebFeatures(c),
      SajpeDeviceSoundsModule(c),
      SajpeDiagnosticsModule(c)
    )

  override fun createViewManagers(c: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
