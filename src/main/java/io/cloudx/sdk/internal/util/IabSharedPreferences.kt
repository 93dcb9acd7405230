package io.cloudx.sdk.internal.util

import android.content.Context
import android.content.SharedPreferences

/** The app's default SharedPreferences, where IAB CMPs write the TCF/GPP/US Privacy strings. */
internal fun Context.createIabSharedPreferences(): SharedPreferences =
    applicationContext.getSharedPreferences("${packageName}_preferences", Context.MODE_PRIVATE)
