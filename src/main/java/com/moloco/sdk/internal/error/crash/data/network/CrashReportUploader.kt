/*
 * Posts a crash envelope body to an endpoint and reports an UploadResult.
 */
package com.moloco.sdk.internal.error.crash.data.network

internal interface CrashReportUploader {
    suspend fun upload(endpointUrl: String, body: ByteArray): UploadResult
}
