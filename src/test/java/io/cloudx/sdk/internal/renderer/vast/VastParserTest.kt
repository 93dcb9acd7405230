/*
 * Tests VastParser and VastMediaRequestHandler directly, without initializing the SDK.
 * VastParser.parse returns a CXResult that holds either a VastDocument (Inline or Wrapper) or an
 * error, and toVastErrorCode turns that error into a VAST numeric code. The helper `parsed`
 * unwraps a success and fails the test otherwise; `vastCode` does the reverse and returns null on
 * success. Together the tests pin down trimming, skipping of empty URLs, grouping of repeated
 * tracking events, offset parsing, the code given for each malformed shape, and byte-range serving
 * of a cached media file.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.net.Uri
import android.webkit.WebResourceRequest
import io.cloudx.sdk.internal.util.CXResult
import java.io.File
import java.nio.file.Files
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VastParserTest {

    /**
     * JUnit builds a new test instance per test, so each test gets its own parser.
     */
    private val parser = VastParser()

    private fun parsed(xml: String): VastDocument =
        when (val result = parser.parse(xml)) {
            is CXResult.Success -> result.value
            is CXResult.Failure -> throw AssertionError("parse failed: ${result.error}")
        }

    /**
     * Returns null on success, so an assertEquals against an expected code fails showing null
     * rather than throwing.
     */
    private fun vastCode(xml: String): Int? =
        when (val result = parser.parse(xml)) {
            is CXResult.Success -> null
            is CXResult.Failure -> result.error.toVastErrorCode()
        }

    @Test
    fun inlineDocumentGivesTheLinearCompanionAndTrackers() {
        // The fixture covers a CDATA value with surrounding spaces, an empty Impression, two start
        // trackers, percent and time progress offsets, an unknown event name, an uppercase MIME
        // type, a MediaFile with no bitrate, and a companion in its own Creative.
        val document = parsed(
            """<?xml version="1.0"?>
            <VAST version="4.1"><Ad id="1"><InLine>
              <Impression><![CDATA[ https://t.example/imp ]]></Impression>
              <Impression></Impression>
              <Error>https://t.example/err?c=[ERRORCODE]</Error>
              <ViewableImpression><Viewable>https://t.example/v</Viewable><NotViewable>https://t.example/nv</NotViewable></ViewableImpression>
              <AdVerifications><Verification vendor="iabtechlab.com-omid">
                <JavaScriptResource apiFramework="omid"><![CDATA[https://v.example/omid.js]]></JavaScriptResource>
                <VerificationParameters><![CDATA[{"k":1}]]></VerificationParameters>
              </Verification></AdVerifications>
              <Creatives>
                <Creative><Linear skipoffset="00:00:05.500">
                  <Duration>00:01:02.250</Duration>
                  <TrackingEvents>
                    <Tracking event="start">https://t.example/start</Tracking>
                    <Tracking event="start">https://t.example/start2</Tracking>
                    <Tracking event="complete">https://t.example/complete</Tracking>
                    <Tracking event="progress" offset="25%">https://t.example/p25</Tracking>
                    <Tracking event="progress" offset="00:00:10">https://t.example/p10</Tracking>
                    <Tracking event="acceptInvitation">https://t.example/unknown</Tracking>
                  </TrackingEvents>
                  <VideoClicks><ClickThrough>https://click.example/</ClickThrough><ClickTracking>https://t.example/click</ClickTracking></VideoClicks>
                  <MediaFiles>
                    <MediaFile delivery="progressive" type="video/MP4" width="1280" height="720" bitrate="1500">https://m.example/a.mp4</MediaFile>
                    <MediaFile delivery="progressive" type="video/webm" width="640" height="360">https://m.example/b.webm</MediaFile>
                  </MediaFiles>
                </Linear></Creative>
                <Creative><CompanionAds><Companion width="300" height="250">
                  <StaticResource creativeType="image/png">https://c.example/end.png</StaticResource>
                  <CompanionClickThrough>https://click.example/c</CompanionClickThrough>
                  <TrackingEvents><Tracking event="creativeView">https://t.example/cv</Tracking></TrackingEvents>
                </Companion></CompanionAds></Creative>
              </Creatives>
            </InLine></Ad></VAST>""",
        )
        val ad = (document as VastDocument.Inline).ad
        // The CDATA value comes out trimmed, and the empty Impression adds nothing, so one URL
        // remains.
        assertEquals(listOf("https://t.example/imp"), ad.impressionUrls)
        // The [ERRORCODE] macro is kept as written in the URL.
        assertEquals(listOf("https://t.example/err?c=[ERRORCODE]"), ad.errorUrls)
        assertEquals(listOf("https://t.example/v"), ad.viewableImpressionUrls)
        assertEquals(listOf("https://t.example/nv"), ad.notViewableImpressionUrls)
        // One verification is built from the vendor attribute, the JavaScriptResource URL and the
        // VerificationParameters text.
        assertEquals(listOf(VastVerification("iabtechlab.com-omid", "https://v.example/omid.js", "{\"k\":1}")), ad.verifications)

        val linear = ad.linear
        // 00:01:02.250 is 60 s + 2 s + 250 ms, giving 62.25 s.
        assertEquals(62.seconds + 250.milliseconds, linear.duration)
        // skipoffset uses the same hh:mm:ss.mmm form, so 00:00:05.500 becomes Time(5.5 s).
        assertEquals(VastSkipOffset.Time(5.seconds + 500.milliseconds), linear.skipOffset)
        // Both start URLs sit under one key in document order. The progress trackers are absent
        // from this map, and the unknown acceptInvitation event appears nowhere.
        assertEquals(
            mapOf(
                VastTrackingEvent.START to listOf("https://t.example/start", "https://t.example/start2"),
                VastTrackingEvent.COMPLETE to listOf("https://t.example/complete"),
            ),
            linear.trackingEvents,
        )
        // Progress events keep their offsets in document order: "25%" becomes Percent(25.0) and
        // "00:00:10" becomes Time(10 s).
        assertEquals(
            listOf(
                VastProgressEvent(VastSkipOffset.Percent(25.0), listOf("https://t.example/p25")),
                VastProgressEvent(VastSkipOffset.Time(10.seconds), listOf("https://t.example/p10")),
            ),
            linear.progressEvents,
        )
        assertEquals("https://click.example/", linear.clickThroughUrl)
        assertEquals(listOf("https://t.example/click"), linear.clickTrackingUrls)
        // "video/MP4" is lowercased to "video/mp4", and the missing bitrate attribute gives null.
        assertEquals(
            listOf(
                VastMediaFile("https://m.example/a.mp4", "video/mp4", 1280, 720, 1500),
                VastMediaFile("https://m.example/b.webm", "video/webm", 640, 360, null),
            ),
            linear.mediaFiles,
        )

        // single() also asserts that exactly one companion was parsed.
        val companion = ad.companions.single()
        assertEquals(300, companion.widthPx)
        assertEquals("https://c.example/end.png", companion.staticResourceUrl)
        assertEquals("image/png", companion.staticResourceMimeType)
        assertEquals("https://click.example/c", companion.clickThroughUrl)
        assertEquals(mapOf(VastTrackingEvent.CREATIVE_VIEW to listOf("https://t.example/cv")), companion.trackingEvents)
    }

    @Test
    fun wrapperDocumentGivesItsTagAndTrackingOnly() {
        val document = parsed(
            """<VAST version="3.0"><Ad><Wrapper>
              <VASTAdTagURI><![CDATA[https://ads.example/next.xml]]></VASTAdTagURI>
              <Impression>https://t.example/wrapper-imp</Impression>
              <Creatives><Creative><Linear><TrackingEvents>
                <Tracking event="firstQuartile">https://t.example/wq1</Tracking>
              </TrackingEvents></Linear></Creative></Creatives>
            </Wrapper></Ad></VAST>""",
        )
        // The VASTAdTagURI CDATA gives the adTagUri; the wrapper's own trackers are kept in
        // wrapperAd.
        val wrapper = document as VastDocument.Wrapper
        assertEquals("https://ads.example/next.xml", wrapper.adTagUri)
        assertEquals(listOf("https://t.example/wrapper-imp"), wrapper.wrapperAd.impressionUrls)
        assertEquals(
            mapOf(VastTrackingEvent.FIRST_QUARTILE to listOf("https://t.example/wq1")),
            wrapper.wrapperAd.linear.trackingEvents,
        )
        // A wrapper Linear with no MediaFiles or Duration still parses, giving an empty list and a
        // null duration.
        assertTrue(wrapper.wrapperAd.linear.mediaFiles.isEmpty())
        assertNull(wrapper.wrapperAd.linear.duration)
    }

    @Test
    fun malformedDocumentsGiveTheirVastErrorCodes() {
        // Truncated XML, text that is not XML, and an XML root that is not VAST all give 100.
        assertEquals(100, vastCode("<VAST version=\"4.0\"><Ad><InLine>"))
        assertEquals(100, vastCode("not xml at all"))
        assertEquals(100, vastCode("<html><body>ad</body></html>"))
        // A VAST root with version 1.0 gives 102.
        assertEquals(102, vastCode("<VAST version=\"1.0\"><Ad/></VAST>"))
        // A VAST root with no Ad gives 303.
        assertEquals(303, vastCode("<VAST version=\"4.0\"></VAST>"))
        // A Wrapper without VASTAdTagURI gives 101.
        assertEquals(101, vastCode("<VAST version=\"4.0\"><Ad><Wrapper><Impression>x</Impression></Wrapper></Ad></VAST>"))
        // An InLine whose only creative is CompanionAds, with no Linear, gives 201.
        assertEquals(
            201,
            vastCode("<VAST version=\"4.0\"><Ad><InLine><Creatives><Creative><CompanionAds/></Creative></Creatives></InLine></Ad></VAST>"),
        )
    }

    @Test
    fun offsetsAreTimesOrPercentsWithinRange() {
        // 01:02:03 is 3600 + 120 + 3, giving 3723 s.
        assertEquals(VastSkipOffset.Time(3723.seconds), VastParser.parseOffset("01:02:03"))
        // Surrounding spaces are ignored, and a fractional percent is kept as 12.5.
        assertEquals(VastSkipOffset.Percent(12.5), VastParser.parseOffset(" 12.5% "))
        // A percent above 100 is rejected with null.
        assertNull(VastParser.parseOffset("150%"))
        // A bare number is neither a time nor a percent, so it gives null.
        assertNull(VastParser.parseOffset("5"))
        assertNull(VastParser.parseOffset(""))
    }

    @Test
    fun aRangeRequestForCachedMediaGetsOnlyThoseBytes() {
        // This temporary directory serves as the media cache that the handler reads from.
        val dir = Files.createTempDirectory("cloudx_vast").toFile()
        File(dir, "a.mp4").writeText("0123456789")
        val request = object : WebResourceRequest {
            // The URL path ends in a.mp4, the file written into `dir` above.
            override fun getUrl(): Uri = Uri.parse("https://appassets.androidplatform.net/cloudx-vast/a.mp4")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            // The byte range is inclusive, so bytes 2 to 4 of "0123456789" are "234".
            override fun getRequestHeaders() = mapOf("Range" to "bytes=2-4")
        }
        // handle returns a nullable response, so a null here fails the test with a
        // NullPointerException.
        val response = VastMediaRequestHandler(dir).handle(request)!!
        // 206 is the HTTP status for a partial response to a Range request.
        assertEquals(206, response.statusCode)
        assertEquals("234", response.data.readBytes().decodeToString())
    }
}
