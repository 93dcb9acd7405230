/*
 * Declares a memberless singleton object whose only meaning is its identity as a marker value.
 */
package io.cloudx.sdk.internal.httpclient

object BinaryDownloadTag
