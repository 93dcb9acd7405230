package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.internal.connector.AdQualityGateHolder

/**
 * Reads the SDK-global ad-quality gate from [AdQualityGateHolder] for the loader. Null means no
 * gate is installed; the loader then treats every loaded ad as allowed.
 */
internal val adQualityGateProviderByObject: () -> CloudXAdQualityGate? = AdQualityGateHolder::get
