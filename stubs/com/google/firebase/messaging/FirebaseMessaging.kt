// Stand-in for Firebase Cloud Messaging: the push service is not rebuilt. The token is a random
// id this device makes once per process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
  val token: Task<String> get() = Task(id, null)

  companion object {
    private val id = UUID.randomUUID().toString()
    private val instance = FirebaseMessaging()
    @JvmStatic fun getInstance() = instance
  }
}
