package io.cloudx.sdk.adapter

import android.app.Activity

/** What an adapter's show gets: the activity to present from. */
interface CloudXAdapterShowParams {
    /**
     * A show needs an Activity to present from, not just a Context.
     */
    val activity: Activity
}
