/*
 * Answers whether an Android permission is granted by checking it on the application context.
 */
package io.cloudx.sdk.internal.permissions

import android.content.Context
import android.content.pm.PackageManager

internal class ContextPermissionProvider(context: Context) : PermissionProvider {

    /**
     * Uses the given context if applicationContext is null.
     */
    private val applicationContext: Context = context.applicationContext ?: context

    override fun isGranted(permission: String): Boolean {
        return applicationContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }
}
