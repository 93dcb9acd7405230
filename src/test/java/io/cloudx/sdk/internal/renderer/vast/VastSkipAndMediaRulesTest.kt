package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.connectioninfo.ConnectionType
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaFileSelector
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VastSkipAndMediaRulesTest {

    @Test
    fun skipFloorDefaultsToFiveSecondsAndResolvesOffsets() {
        // No offset: the default floor.
        assertEquals(5.seconds, resolveSkipFloor(Duration.ZERO, null, 30.seconds))
        // A time offset is used as is; a percent one against the content duration.
        assertEquals(10.seconds, resolveSkipFloor(Duration.ZERO, VastSkipOffset.Time(10.seconds), 30.seconds))
        // 50% of 20 s is 10 s.
        assertEquals(10.seconds, resolveSkipFloor(Duration.ZERO, VastSkipOffset.Percent(50), 20.seconds))
        // A percent offset with an unknown duration is unresolved: no skip, not the default.
        assertNull(resolveSkipFloor(Duration.ZERO, VastSkipOffset.Percent(50), Duration.ZERO))
        // A positive player delay caps the creative's offset.
        assertEquals(8.seconds, resolveSkipFloor(8.seconds, VastSkipOffset.Time(40.seconds), 60.seconds))
        // For rewarded ads with no creative offset, a positive player delay becomes the offset.
        // With zero delay there is no skip at all, unlike resolveSkipFloor's 5 s default.
        assertEquals(8.seconds, resolveRewardedSkipOffset(8.seconds, null, 60.seconds))
        assertNull(resolveRewardedSkipOffset(Duration.ZERO, null, 60.seconds))
    }

    private fun file(url: String, mime: String = "video/mp4", w: Int = 1280, h: Int = 720, kbps: Int? = 1200) =
        VastMediaFile(url, mime, w, h, kbps)

    @Test
    fun mediaSelectionPrefersMp4ThenClosestSizeThenBitrate() {
        val webmExact = file("https://m.example/exact.webm", mime = "video/webm", w = 1080, h = 1920)
        val mp4Far = file("https://m.example/far.mp4", w = 320, h = 240)
        // MP4 wins over an exact-size WebM, even when the MP4 is far from the target size.
        assertEquals(mp4Far, VastMediaFileSelector.select(listOf(webmExact, mp4Far), 1080, 1920))

        val mp4Close = file("https://m.example/close.mp4", w = 1080, h = 1920)
        // Among MP4s, the size closer to the target wins.
        assertEquals(mp4Close, VastMediaFileSelector.select(listOf(mp4Far, mp4Close), 1080, 1920))

        val lowRate = file("https://m.example/low.mp4", kbps = 600)
        val highRate = file("https://m.example/high.mp4", kbps = 2400)
        // At equal size the bitrate nearest the target wins: 2400 is 100 from 2500, while 600 is
        // 1900 away. The 3G target picks the 600 kbps file instead.
        assertEquals(highRate, VastMediaFileSelector.select(listOf(lowRate, highRate), 1280, 720, targetBitrateKbps = 2500))
        assertEquals(
            lowRate,
            VastMediaFileSelector.select(listOf(lowRate, highRate), 1280, 720, VastMediaFileSelector.bitrateForConnection(ConnectionType.Mobile3g)),
        )

        // Files without a usable URL are never picked.
        assertNull(VastMediaFileSelector.select(listOf(file("not a url")), 1280, 720))
    }
}
