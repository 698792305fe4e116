package com.eltenix

import android.app.Application

class MainApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    SajpeDiagnostics.install(this)
  }
}
