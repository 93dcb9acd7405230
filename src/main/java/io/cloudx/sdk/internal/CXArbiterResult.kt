/*
 * Carries one arbiter outcome as fixed constructor values implementing CloudXArbiterResult, with
 * no logic of its own.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult

/**
 * The bid id may be null.
 */
class CXArbiterResult(
    override val id: String,
    override val platform: CloudXArbiterPlatform,
    override val platformName: String,
    override val bidId: String?,
    override val extras: Map<String, String>,
) : CloudXArbiterResult
