// Stand-in for the Moloco SDK's persistent transport: unique work handed to WorkManager.
package com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

interface PersistentTransport {
    fun enqueueUnique(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest)
}

class WorkManagerTransport(private val context: Context) : PersistentTransport {
    override fun enqueueUnique(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        WorkManager.getInstance(context).enqueueUniqueWork(name, policy, request)
    }
}
