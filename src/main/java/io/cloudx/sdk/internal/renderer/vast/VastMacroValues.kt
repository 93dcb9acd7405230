/*
 * Optional macro values; a null one leaves its token to be stripped.
 */
package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

internal data class VastMacroValues(
    val contentPlayhead: Duration?,
    val assetUri: String?,
    val errorCode: Int?
)
