package io.cloudx.sdk

/**
 * Adds nothing but fixing the listener type to CloudXAppOpenListener.
 */
interface CloudXAppOpenAd : CloudXFullscreenAd<CloudXAppOpenListener>
