// Stand-in for the Moloco SDK's internal logger: writes to android.util.Log.
package com.moloco.sdk.internal

import android.util.Log

object MolocoLogger {
    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun warn(tag: String, msg: String, e: Throwable? = null) {
        Log.w(tag, msg, e)
    }

    fun error(tag: String, msg: String, e: Throwable? = null) {
        Log.e(tag, msg, e)
    }

    /** Debug-only output; written at debug level. */
    fun debugBuildLog(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
