// Stand-in for the Moloco SDK's metrics recorder: keeps recorded events in memory and logs them.
package com.moloco.sdk.acm.recorder

import android.util.Log
import com.moloco.sdk.acm.ClientMetricEvent
import java.util.concurrent.CopyOnWriteArrayList

class MetricsRecorder {
    val recorded = CopyOnWriteArrayList<ClientMetricEvent>()

    fun record(event: ClientMetricEvent) {
        recorded.add(event)
        Log.i("MetricsRecorder", event.toString())
    }

    companion object {
        val instance = MetricsRecorder()
    }
}
