package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdRevenueListener

/**
 * An SDK-internal revenue listener: [AdRevenueDispatcher] keeps it apart from the global
 * listeners and notifies it for every ad, whatever bidders report their own revenue.
 */
internal interface InternalAdRevenueObserver : CloudXAdRevenueListener
