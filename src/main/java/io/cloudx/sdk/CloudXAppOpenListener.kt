package io.cloudx.sdk

/** Listener of a [CloudXAppOpenAd]. */
interface CloudXAppOpenListener : CloudXFullscreenAdListener
