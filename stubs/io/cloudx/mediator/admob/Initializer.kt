// Stand-in for the AdMob mediator plug-in (published beside the library, not part of it): hands the
// library's mediated loads on to the AdMob SDK stand-in in stubs/com/google/android/gms/ads.
package io.cloudx.mediator.admob

import android.os.Bundle
import io.cloudx.sdk.mediator.CloudXMediatorInitParams
import io.cloudx.sdk.mediator.CloudXMediatorInitializer

/**
 * Starts the plug-in on the main thread. The AdMob SDK stand-in needs no start of its own, so the
 * plug-in is ready as soon as it is asked.
 */
object Initializer : CloudXMediatorInitializer() {
    override fun initialize(params: CloudXMediatorInitParams) {
        params.logger.d("AdMob mediator initialized (testMode=${params.testMode})")
        params.listener.onInitialized(Bundle())
    }
}
