package io.cloudx.sdk.internal.connectioninfo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.permissions.ContextPermissionProvider
import io.cloudx.sdk.internal.permissions.PermissionProvider
import io.cloudx.sdk.internal.util.ContextSingleton

import java.util.concurrent.atomic.AtomicBoolean

/**
 * All lookups are fail-soft: framework errors end in null or MobileUnknown, never in a thrown
 * exception.
 */
internal class ConnectionInfoProvider(
    internal val connectivityManager: ConnectivityManager,
    private val telephonyManager: TelephonyManager?,
    private val hasTelephony: Boolean,
    private val buildInfo: BuildInfoProvider,
    private val permissionProvider: PermissionProvider,
    private val logger: CloudXLogger = CXLogger.forComponent("ConnectionInfoProvider")
) {
    // Ensures a SecurityException thrown despite a granted permission is logged only once.
    private val telephonySecurityExceptionLogged = AtomicBoolean(false)

    /**
     * Retrieves current connection information using modern networking APIs.
     * Returns null if there is no active network, it has no capabilities, or it lacks internet capability.
     */
    private fun getModernConnectionInfo(): ConnectionInfo? {
        // Step 1: Check if we have an active network
        val network = connectivityManager.activeNetwork
        // No default network, e.g. airplane mode, yields null instead of an Unknown type.
        if (network == null) {
            logger.d("No active network")
            return null
        }

        // Step 2: Check if network has capabilities
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        if (capabilities == null) {
            logger.d("No network capabilities for active network")
            return null
        }

        // Step 3: Check if network has internet capability
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            logger.d("Network lacks internet capability")
            return null
        }

        // Step 4: Check if network is validated; unvalidated networks are still used
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            // Only logged, not rejected, so a captive portal or a network still validating still
            // reports its type.
            logger.d("Network not yet validated (may be captive portal or initial connection)")
        }

        // Step 5: Determine connection type from transport capabilities
        val connectionType = when {
            // Order decides ties: a network with both Wi-Fi and cellular transports reports WIFI.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                ConnectionType.WIFI
            }
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                ConnectionType.Ethernet
            }
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                mobileConnectionType()
            }
            else -> {
                // Reached for transports such as VPN or Bluetooth, mapping to ortb 0.
                ConnectionType.Unknown
            }
        }

        // Step 6: Return connection info
        return ConnectionInfo(type = connectionType)
    }

    /**
     * Central entry point for obtaining connection info.
     *
     * Catches exceptions from Android framework (SecurityException, etc.) and returns null
     * if connection info cannot be retrieved.
     *
     * @return ConnectionInfo if available, null on error or no connection
     */
    fun getConnectionInfo(): ConnectionInfo? {
        // Any failure becomes null, so callers cannot tell a lookup error from no network.
        return try {
            getModernConnectionInfo()
        } catch (e: SecurityException) {
            logger.e("Missing permission to access network state", e)
            null
        } catch (e: Exception) {
            logger.e("Error getting connection info: ${e.javaClass.simpleName}", e)
            null
        } catch (e: LinkageError) {
            logger.e("Error getting connection info: ${e.javaClass.simpleName}", e)
            null
        }
    }

    /**
     * Determines mobile connection generation using READ_BASIC_PHONE_STATE (Android 13+) or READ_PHONE_STATE.
     * Returns MobileUnknown when telephony is absent, permission is not granted, or reading the type fails.
     */
    fun mobileConnectionType(): ConnectionType {
        if (!hasTelephony || telephonyManager == null) {
            return ConnectionType.MobileUnknown
        }

        // Android 13 added the narrower READ_BASIC_PHONE_STATE; earlier releases need
        // READ_PHONE_STATE.
        val permission = if (buildInfo.isAtLeastTiramisu()) {
            Manifest.permission.READ_BASIC_PHONE_STATE
        } else {
            Manifest.permission.READ_PHONE_STATE
        }

        // Checked up front so the usual denied case never reaches a catch.
        if (!permissionProvider.isGranted(permission)) {
            // Permission not granted: the mobile generation cannot be distinguished
            return ConnectionType.MobileUnknown
        }

        return try {
            // dataNetworkType exists from API 24; older releases fall back to the deprecated
            // networkType.
            val typeCode = if (buildInfo.isAtLeastNougat()) {
                telephonyManager.dataNetworkType
            } else {
                @Suppress("DEPRECATION")
                telephonyManager.networkType
            }
            ConnectionType.fromNetworkType(typeCode)
        } catch (_: SecurityException) {
            // compareAndSet lets only the first thread log, so repeated lookups stay quiet.
            if (telephonySecurityExceptionLogged.compareAndSet(false, true)) {
                logger.d("Telephony network type unavailable despite granted permission")
            }
            ConnectionType.MobileUnknown
        } catch (e: Exception) {
            logger.e("Error getting mobile network type", e)
            ConnectionType.MobileUnknown
        }
    }

    companion object {
        /**
         * Separate from the instance logger because create runs before any instance exists.
         */
        private val logger = CXLogger.forComponent("ConnectionInfoProvider")

        /**
         * One instance per process; currentOrNull returns null until instance(context) has created
         * it.
         */
        private val singleton = ContextSingleton { context ->
            create(context = context)
        }

        fun currentOrNull(): ConnectionInfoProvider? = singleton.getInstanceOrNull()

        fun instance(context: Context): ConnectionInfoProvider = singleton.get(context)

        fun create(
            context: Context,
            buildInfo: BuildInfoProvider = BuildInfoProvider()
        ): ConnectionInfoProvider {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Both the feature flag and the manager are kept, since the manager can be null even
            // when the feature is present.
            val hasTelephony = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
            val telephonyManager = if (hasTelephony) {
                try {
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                } catch (e: Exception) {
                    // A failing telephony service lookup is not fatal; the provider then reports
                    // MobileUnknown for cellular.
                    logger.w("Telephony feature present but service unavailable", e)
                    null
                }
            } else {
                null
            }

            return ConnectionInfoProvider(
                connectivityManager = connectivityManager,
                telephonyManager = telephonyManager,
                hasTelephony = hasTelephony,
                buildInfo = buildInfo,
                permissionProvider = ContextPermissionProvider(context)
            )
        }
    }
}
