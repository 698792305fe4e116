// Starts the app as its users do, by launching MainActivity. The Android runtime here is
// Robolectric, so the launch runs inside its sandbox: mvn -q test-compile exec:exec@start
package com.eltenix

import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

object SajpeStart {
  @JvmStatic fun main(args: Array<String>) {
    val result = JUnitCore.runClasses(Host::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
  }

  @RunWith(RobolectricTestRunner::class)
  class Host {
    @Test fun start() {
      val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      println("SajPe Chat started; MainActivity holds the native modules ${activity.modules.keys.joinToString()}")
    }
  }
}
