/*
 * Turns SharedPreferences change callbacks into a Flow that emits Unit for each change to a
 * watched key; the listener is unregistered when collection ends.
 */
package io.cloudx.sdk.internal.debugger

import android.content.SharedPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow

internal fun iabPreferenceChanges(prefs: SharedPreferences, keys: Set<String>): Flow<Unit> = callbackFlow {
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key in keys) {
            trySend(Unit)
        }
    }

    prefs.registerOnSharedPreferenceChangeListener(listener)
    awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
}
