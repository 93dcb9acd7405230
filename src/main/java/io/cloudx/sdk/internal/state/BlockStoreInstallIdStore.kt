/*
 * Reads and writes one install-id string in Google Play Services Block Store under a fixed key,
 * turning the callback-based Task API into suspend functions. Each call suspends until its task
 * succeeds, fails or is canceled. Failures are logged, and failures and cancellations become a
 * null result or a plain return rather than being thrown to the caller.
 */
package io.cloudx.sdk.internal.state

import android.content.Context
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.BlockstoreClient
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.StoreBytesData
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * [InstallIdStore] using Google Play Services Block Store.
 */
internal class BlockStoreInstallIdStore(context: Context) : InstallIdStore {
    private val logger = CXLogger.forComponent("InstallIdStore")
    private val client: BlockstoreClient = Blockstore.getClient(context)

    override suspend fun retrieve(): String? = suspendCancellableCoroutine { cont ->
        val request = RetrieveBytesRequest.Builder()
            .setKeys(listOf(InstallIdKey))
            .build()
        val task = client.retrieveBytes(request)
        task.addOnSuccessListener { response ->
            val bytes = response.blockstoreDataMap[InstallIdKey]?.bytes
            // Absent bytes, or bytes that decode to blank text, give null, so a stored empty or
            // whitespace value reads the same as no value.
            val value = bytes?.toString(Charsets.UTF_8)?.takeIf { it.isNotBlank() }
            // Each listener checks isActive so that a continuation already cancelled by the caller
            // is not resumed.
            if (cont.isActive) cont.resume(value)
        }
        task.addOnFailureListener { e ->
            logger.w("Block Store retrieve failed", e)
            if (cont.isActive) cont.resume(null)
        }
        task.addOnCanceledListener {
            if (cont.isActive) cont.resume(null)
        }
    }

    override suspend fun store(value: String) = suspendCancellableCoroutine { cont ->
        val data = StoreBytesData.Builder()
            .setBytes(value.toByteArray(Charsets.UTF_8))
            .setKey(InstallIdKey)
            .setShouldBackupToCloud(true)
            .build()
        val task = client.storeBytes(data)
        task.addOnSuccessListener {
            if (cont.isActive) cont.resume(Unit)
        }
        task.addOnFailureListener { e ->
            logger.w("Block Store store failed", e)
            // A failed store still resumes with Unit, so the caller cannot tell it apart from
            // success.
            if (cont.isActive) cont.resume(Unit)
        }
        task.addOnCanceledListener {
            if (cont.isActive) cont.resume(Unit)
        }
    }

    private companion object {
        const val InstallIdKey = "cloudx_install_id"
    }
}
