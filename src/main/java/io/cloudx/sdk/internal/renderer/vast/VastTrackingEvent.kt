/*
 * Maps the fixed VAST `<Tracking>` event names to enum constants and provides a reverse lookup
 * from the XML event string.
 */
package io.cloudx.sdk.internal.renderer.vast

internal enum class VastTrackingEvent(val xmlName: String) {
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    CLOSE_LINEAR("closeLinear"),
    PAUSE("pause"),
    RESUME("resume"),
    SKIP("skip"),
    MUTE("mute"),
    UNMUTE("unmute"),
    CREATIVE_VIEW("creativeView");

    companion object {
        private val byXmlName = entries.associateBy { it.xmlName }
        /**
         * Lookup is an exact, case-sensitive match; unrecognised names return null.
         */
        fun fromXmlName(name: String): VastTrackingEvent? = byXmlName[name]
    }
}
