// Stand-in for the Unity Ads SDK's ClientProperties: the application context (and Application) the
// SDK works with, as the CloudX Unity Ads adapter seeds them.
package com.unity3d.services.core.properties

import android.app.Application
import android.content.Context

object ClientProperties {
    @Volatile
    private var applicationContext: Context? = null
    @Volatile
    private var application: Application? = null

    @JvmStatic
    fun getApplicationContext(): Context? = applicationContext

    @JvmStatic
    fun setApplicationContext(context: Context?) { applicationContext = context }

    @JvmStatic
    fun getApplication(): Application? = application

    @JvmStatic
    fun setApplication(app: Application?) { application = app }
}
