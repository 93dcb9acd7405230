/*
 * Runs once at app startup through the androidx.startup Initializer hook and prepares shared SDK
 * state before any ad call. It first stores the application context, the Application when one is
 * reachable, and the start time in milliseconds since the epoch. It then resolves the
 * current-activity data source from the service registry. Finally it moves the orientation
 * repository call and the Cronet provider install to a coroutine on startupDispatcher, whose
 * exception handler drops every failure.
 */
package com.unity3d.services.core.configuration

import androidx.startup.Initializer

import android.app.Application
import android.content.Context

import com.google.android.gms.net.CronetProviderInstaller
import com.unity3d.ads.core.data.datasource.CurrentActivityDataSource
import com.unity3d.ads.core.data.repository.OrientationRepository
import com.unity3d.services.core.di.ServiceProvider
import com.unity3d.services.core.properties.ClientProperties
import com.unity3d.services.core.properties.SdkProperties

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

internal class AdsSdkInitializer(
        private val startupDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : Initializer<Unit> {
    override fun create(context: Context) {
        ClientProperties.setApplicationContext(context.applicationContext)
        // The context itself is checked first, then its application context; if neither is an
        // Application, no Application is set and startup carries on.
        when {
            context is Application ->
                    ClientProperties.setApplication(context)
            context.applicationContext is Application ->
                    ClientProperties.setApplication(context.applicationContext as Application)
        }
        SdkProperties.setAppInitializationTimeSinceEpoch(System.currentTimeMillis())
        // Any lookup failure is swallowed and the returned service is thrown away, so this call
        // only makes the registry create the service now.
        runCatching {
            ServiceProvider.getRegistry()
                    .getService<CurrentActivityDataSource>("", CurrentActivityDataSource::class)
        }
        val ceh =
                object :
                        AbstractCoroutineContextElement(CoroutineExceptionHandler),
                        CoroutineExceptionHandler {
                    // Failures in the startup work are ignored
                    override fun handleException(context: CoroutineContext, exception: Throwable) {}
                }
        // Adding ceh means an exception thrown in the launched block goes to the empty handler
        // instead of the default uncaught-exception handling.
        val coroutineScope = CoroutineScope(startupDispatcher) + ceh
        coroutineScope.launch {
            ServiceProvider.getRegistry()
                    .getService<OrientationRepository>("", OrientationRepository::class)
                    .invoke()
            // This runs only after the orientation call returns; if that call throws, the install
            // is skipped.
            runCatching { CronetProviderInstaller.installProvider(context) }
        }
    }

    /**
     * An empty list means no other initializer has to run before this one.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
