/*
 * Thin wrappers over android.util.Log; logException and error log a throwable under one fixed tag,
 * together with its stack trace.
 */
package com.melriria.radio.limfjord.plus.danmark.utilities

object Log {
    private const val TAG = "Radio"

    fun logException(e: Throwable) = android.util.Log.e(TAG, e.toString(), e)

    fun error(e: Throwable) = logException(e)

    fun e(tag: String, message: String) = android.util.Log.e(tag, message)

    fun warn(tag: String, message: String) = android.util.Log.w(tag, message)

    fun debug(tag: String, message: String) = android.util.Log.d(tag, message)
}
