/*
 * Serves every contacts query one fixed row, name then number, and takes no writes: inserts give
 * null, and deletes and updates report zero rows.
 */
package com.eltenix

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri

/** The contacts provider a picked contact is read from. */
class SajpeTestContacts : ContentProvider() {
  override fun onCreate() = true
  /**
   * Values fill the caller's projection in order, whatever the uri or selection.
   */
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
    MatrixCursor(projection).apply { addRow(arrayOf("Ana", "+385 1 234")) }
  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
