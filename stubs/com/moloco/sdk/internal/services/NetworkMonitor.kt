// Stand-in for the Moloco SDK's network monitor: asks ConnectivityManager.
package com.moloco.sdk.internal.services

import android.content.Context
import android.net.ConnectivityManager

class NetworkMonitor(private val context: Context) {
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return cm.activeNetworkInfo?.isConnected == true
    }
}
