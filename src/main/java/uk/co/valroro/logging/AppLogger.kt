/*
 * Writes info and error lines to the Android log under one tag.
 */
package uk.co.valroro.logging

import android.util.Log

object AppLogger {
    private const val TAG = "valroro"

    fun info(message: String) = Log.i(TAG, message)

    fun error(message: String) = Log.e(TAG, message)
}
