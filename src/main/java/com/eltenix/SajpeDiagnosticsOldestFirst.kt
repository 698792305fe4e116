package com.eltenix

import java.io.File
import java.util.Comparator

/**
 * Orders files from oldest to newest [File.lastModified].
 */
class SajpeDiagnosticsOldestFirst : Comparator<File> {
  override fun compare(o1: File, o2: File): Int {
    return o1.lastModified().compareTo(o2.lastModified())
  }
}
