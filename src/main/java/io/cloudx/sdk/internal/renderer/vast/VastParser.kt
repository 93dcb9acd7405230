/*
 * Parses a VAST XML string with the platform DOM parser and returns a CXResult holding an inline
 * or wrapper VastDocument, or a failure carrying a VAST error code. parse validates the root and
 * the version, then walks the <Ad> elements in order. adOf collects the URLs, creatives,
 * companions and verifications shared by both kinds of document. All element lookups go through
 * the companion helpers, which match only direct children by exact tag name. The trimmed text of
 * an element is null when it is blank. The same helpers parse the time and offset strings used by
 * durations, skip offsets and progress events.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Parses one VAST document (versions 2, 3 and 4) into a [VastDocument]: the first `<Ad>` that
 * holds an `<InLine>` or a `<Wrapper>` is used. Failures carry VAST error codes: 100 for XML that
 * does not parse or is not VAST, 102 for an unsupported version, 303 for no ad, 101 for a wrapper
 * without `VASTAdTagURI`, 201 for an inline ad without a linear creative.
 */
internal class VastParser {

    fun parse(xml: String): CXResult<VastDocument> {
        val root = try {
            // Any exception from the builder or the parse becomes error 100, with the exception
            // kept as the cause.
            DocumentBuilderFactory.newInstance()
                .newDocumentBuilder()
                .parse(InputSource(StringReader(xml.trim())))
                .documentElement
        } catch (e: Exception) {
            return vastFailure(100, "VAST XML could not be parsed: ${e.message}", e)
        }
        if (root.tagName != "VAST") return vastFailure(100, "Root element is <${root.tagName}>, not <VAST>.")
        val version = root.getAttribute("version").trim()
        // A missing version is accepted. Otherwise only the part before the first dot is checked,
        // so "4.1" passes and "5.0" fails with 102.
        if (version.isNotEmpty() && version.substringBefore('.') !in SUPPORTED_MAJOR_VERSIONS) {
            return vastFailure(102, "VAST version $version is not supported.")
        }
        // Returns from the first Ad that has an InLine or a Wrapper, and InLine is checked first.
        // An Ad with neither is skipped, but an InLine without a Linear fails with 201 rather than
        // trying the next Ad.
        for (ad in root.children("Ad")) {
            ad.child("InLine")?.let { inline ->
                val linear = inline.linearElement()
                    ?: return vastFailure(201, "Inline ad has no linear creative.")
                return VastDocument.Inline(adOf(inline, parseLinear(linear))).toSuccess()
            }
            ad.child("Wrapper")?.let { wrapper ->
                val adTagUri = wrapper.child("VASTAdTagURI")?.text()
                    ?: return vastFailure(101, "Wrapper has no VASTAdTagURI.")
                // A wrapper's linear creative is optional; without one, empty lists and null
                // fields stand in.
                val linear = wrapper.linearElement()?.let { parseLinear(it) } ?: EMPTY_LINEAR
                return VastDocument.Wrapper(adTagUri, adOf(wrapper, linear)).toSuccess()
            }
        }
        return vastFailure(303, "VAST document holds no ad.")
    }

    /**
     * Reads only direct children of the InLine or Wrapper element. Impression and error URLs with
     * blank text are dropped.
     */
    private fun adOf(adBody: Element, linear: VastLinear): VastAd {
        val viewable = adBody.child("ViewableImpression")
        return VastAd(
            impressionUrls = adBody.children("Impression").urls(),
            errorUrls = adBody.children("Error").urls(),
            viewableImpressionUrls = viewable?.children("Viewable")?.urls().orEmpty(),
            notViewableImpressionUrls = viewable?.children("NotViewable")?.urls().orEmpty(),
            linear = linear,
            companions = adBody.child("Creatives")?.children("Creative").orEmpty()
                .mapNotNull { it.child("CompanionAds") }
                .flatMap { it.children("Companion") }
                .map { parseCompanion(it) },
            verifications = parseVerifications(adBody),
        )
    }

    /**
     * Uses the first Creative that holds a Linear, in document order.
     */
    private fun Element.linearElement(): Element? =
        child("Creatives")?.children("Creative").orEmpty().firstNotNullOfOrNull { it.child("Linear") }

    /**
     * Sorts tracking URLs into named events and progress events keyed by parsed offset. Repeated
     * names or offsets add to the same list, and LinkedHashMap keeps document order. Entries with
     * blank text, an unknown name or an unparsable progress offset are skipped.
     */
    private fun parseLinear(linear: Element): VastLinear {
        val trackingEvents = LinkedHashMap<VastTrackingEvent, MutableList<String>>()
        val progressEvents = LinkedHashMap<VastSkipOffset, MutableList<String>>()
        for (tracking in linear.child("TrackingEvents")?.children("Tracking").orEmpty()) {
            val url = tracking.text() ?: continue
            val name = tracking.getAttribute("event")
            if (name == "progress") {
                val offset = parseOffset(tracking.getAttribute("offset")) ?: continue
                progressEvents.getOrPut(offset) { mutableListOf() }.add(url)
            } else {
                val event = VastTrackingEvent.fromXmlName(name) ?: continue
                trackingEvents.getOrPut(event) { mutableListOf() }.add(url)
            }
        }
        val clicks = linear.child("VideoClicks")
        // A missing or malformed Duration or skipoffset gives null.
        return VastLinear(
            duration = linear.child("Duration")?.text()?.let { parseTime(it) },
            skipOffset = parseOffset(linear.getAttribute("skipoffset")),
            mediaFiles = linear.child("MediaFiles")?.children("MediaFile").orEmpty().mapNotNull { file ->
                VastMediaFile(
                    url = file.text() ?: return@mapNotNull null,
                    mimeType = file.getAttribute("type").trim().lowercase(),
                    widthPx = file.getAttribute("width").trim().toIntOrNull() ?: 0,
                    heightPx = file.getAttribute("height").trim().toIntOrNull() ?: 0,
                    bitrateKbps = file.getAttribute("bitrate").trim().toIntOrNull(),
                )
            },
            trackingEvents = trackingEvents,
            progressEvents = progressEvents.map { (offset, urls) -> VastProgressEvent(offset, urls) },
            clickThroughUrl = clicks?.child("ClickThrough")?.text(),
            clickTrackingUrls = clicks?.children("ClickTracking")?.urls().orEmpty(),
        )
    }

    /**
     * A companion's width and height default to 0 when they are missing or not integers.
     */
    private fun parseCompanion(companion: Element): VastCompanion {
        val static = companion.child("StaticResource")
        return VastCompanion(
            widthPx = companion.getAttribute("width").trim().toIntOrNull() ?: 0,
            heightPx = companion.getAttribute("height").trim().toIntOrNull() ?: 0,
            staticResourceUrl = static?.text(),
            staticResourceMimeType = static?.getAttribute("creativeType")?.trim()?.ifEmpty { null },
            htmlResource = companion.child("HTMLResource")?.text(),
            iframeResourceUrl = companion.child("IFrameResource")?.text(),
            altText = companion.child("AltText")?.text(),
            clickThroughUrl = companion.child("CompanionClickThrough")?.text(),
            clickTrackingUrls = companion.children("CompanionClickTracking").urls(),
            trackingEvents = companion.child("TrackingEvents")?.children("Tracking").orEmpty()
                .filter { it.text() != null && VastTrackingEvent.fromXmlName(it.getAttribute("event")) != null }
                .groupBy({ VastTrackingEvent.fromXmlName(it.getAttribute("event"))!! }, { it.text()!! }),
        )
    }

    /** VAST 4 `<AdVerifications>` under the ad body, or VAST 3 ones in an `<Extension>`. */
    private fun parseVerifications(adBody: Element): List<VastVerification> {
        // Collects VAST 4 AdVerifications and any found in Extension elements, and returns them
        // all together.
        val containers = listOfNotNull(adBody.child("AdVerifications")) +
            adBody.child("Extensions")?.children("Extension").orEmpty().mapNotNull { it.child("AdVerifications") }
        // Each JavaScriptResource becomes one VastVerification. Resources in the same Verification
        // share its vendor and parameters, and a blank resource URL is dropped.
        return containers.flatMap { it.children("Verification") }.flatMap { verification ->
            verification.children("JavaScriptResource").mapNotNull { resource ->
                VastVerification(
                    vendor = verification.getAttribute("vendor").trim().ifEmpty { null },
                    jsResourceUrl = resource.text() ?: return@mapNotNull null,
                    verificationParameters = verification.child("VerificationParameters")?.text(),
                )
            }
        }
    }

    internal companion object {
        private val SUPPORTED_MAJOR_VERSIONS = setOf("2", "3", "4")

        private val EMPTY_LINEAR = VastLinear(null, null, emptyList(), emptyMap(), emptyList(), null, emptyList())

        /**
         * Hours take any number of digits, minutes and seconds one or two, and the fraction up to
         * three.
         */
        private val TIME = Regex("""(\d+):(\d{1,2}):(\d{1,2})(?:\.(\d{1,3}))?""")

        /** `HH:MM:SS` or `HH:MM:SS.mmm`; anything else is null. */
        fun parseTime(value: String): Duration? {
            val match = TIME.matchEntire(value.trim()) ?: return null
            val (h, m, s, ms) = match.destructured
            // The fraction is right-padded to milliseconds, so ".5" gives 500 and no fraction
            // gives 0. Example: "00:01:02.5" gives ((0×60+1)×60+2)×1000+500 = 62,500 ms.
            val millis = ms.padEnd(3, '0').ifEmpty { "0" }.toLong()
            return (((h.toLong() * 60 + m.toLong()) * 60 + s.toLong()) * 1000 + millis).milliseconds
        }

        /** A time (`HH:MM:SS[.mmm]`) or a percentage (`n%`, 0 to 100); anything else is null. */
        fun parseOffset(value: String?): VastSkipOffset? {
            val text = value?.trim().orEmpty()
            // Example: "25%" gives Percent(25.0), while "150%" and "abc%" give null.
            if (text.endsWith("%")) {
                val percent = text.dropLast(1).trim().toDoubleOrNull() ?: return null
                return if (percent in 0.0..100.0) VastSkipOffset.Percent(percent) else null
            }
            return parseTime(text)?.let { VastSkipOffset.Time(it) }
        }

        /**
         * Walks childNodes instead of getElementsByTagName, so only direct children match and
         * nested elements of the same name are not picked up.
         */
        private fun Element.children(name: String): List<Element> {
            val nodes = childNodes
            return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }.filter { it.tagName == name }
        }

        private fun Element.child(name: String): Element? = children(name).firstOrNull()

        /** Trimmed text (CDATA included), or null when blank. */
        private fun Element.text(): String? = textContent?.trim()?.ifEmpty { null }

        /**
         * Elements with blank text are left out of the list.
         */
        private fun List<Element>.urls(): List<String> = mapNotNull { it.text() }
    }
}
