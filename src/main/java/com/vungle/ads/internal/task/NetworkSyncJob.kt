/*
 * Runs a job that builds a network client from the context and calls its sync; pathProvider is
 * taken but not used here.
 */
package com.vungle.ads.internal.task

import android.content.Context
import android.os.Bundle

import com.vungle.ads.internal.network.NetworkClient
import com.vungle.ads.internal.util.PathProvider

import kotlin.LazyThreadSafetyMode
import kotlin.lazy

internal class NetworkSyncJob(val context: Context, pathProvider: PathProvider) : Job {
    override fun runJob(bundle: Bundle, jobRunner: JobRunner): Int {
        val networkClient: NetworkClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            NetworkClientFactory(context)
        }
        // The lazy client is built on this first access, so a constructor failure surfaces here; 0
        // is returned only after sync() returns without throwing.
        networkClient.sync()
        return 0
    }
}
