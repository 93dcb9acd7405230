// Stand-in for the Moloco SDK's holder of the application context.
package com.moloco.sdk.internal.android_context

import android.content.Context

object AndroidContextHolder {
    @Volatile
    var context: Context? = null
        private set

    fun set(context: Context) {
        this.context = context
    }
}
