package io.cloudx.sdk.internal.renderer.vast

/** OM SDK third-party verification resource. `javaScriptResource` entries only. */
internal data class VastVerification(
    val vendor: String?,
    val jsResourceUrl: String,
    val verificationParameters: String?,
)
