/*
 * Lists the foreground transitions that a single activity resume can report.
 */
package io.cloudx.sdk.internal.ads.fullscreen

internal enum class AdActivityTransition { NONE, LEFT_FOREGROUND, RETURNED_TO_FOREGROUND }
