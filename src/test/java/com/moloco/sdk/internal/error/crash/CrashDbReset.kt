package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.internal.error.crash.data.local.CrashReportDb

/** Each Robolectric test has its own app: close and drop the crash DB built for an earlier one. */
fun resetCrashDb() {
    // INSTANCE is private, so reflection makes it accessible.
    val field = CrashReportDb::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as CrashReportDb?)?.close()
    // Cleared after close so that a closed database is never handed out again.
    field.set(null, null)
}
