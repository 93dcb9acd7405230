/*
 * Declares a mediator's versions and its minimum SDK needs, and extras defaults to Bundle.EMPTY
 * unless a subclass overrides it.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle

abstract class CloudXMediatorMetadataProvider {
    abstract val mediatorVersion: String
    abstract val mediatorApiVersion: Int

    abstract val mediatorSdkVersion: String
    abstract val minimumSdkVersion: String
    abstract val minimumSdkVersionCode: Int

    open val extras: Bundle get() = Bundle.EMPTY
}
