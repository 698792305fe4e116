package com.eltenix

import java.io.File
import java.util.Comparator

/**
 * Orders files from oldest to newest [File.lastModified].
 */
class SajpeDiagnosticsEnqueueLambdaInlinedSortedByClosure19x1<T> : Comparator<T> {
  override fun compare(o1: T, o2: T): Int {
    return (o1 as File).lastModified().compareTo((o2 as File).lastModified())
  }
}
