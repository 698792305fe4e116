// Stand-in for Google Play services' Task: an already finished result whose listeners run at once.
package com.google.android.gms.tasks

class Task<T>(private val result: T?, private val error: Exception?) {
  fun addOnSuccessListener(listener: (T) -> Unit): Task<T> { if (error == null) listener(result as T); return this }
  fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> { error?.let(listener); return this }
}
