// Stand-in for the Open Measurement SDK (com.iab.omid.library.cloudxio), which is not served:
// whether the media is skippable, its skip offset, autoplay and position.
package com.iab.omid.library.cloudxio.adsession.media;

/**
 * Keeps the four values given to a factory unchanged; the non-skippable factory leaves the skip
 * offset null.
 */
public final class VastProperties {
    private final boolean skippable;
    private final Float skipOffset;
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(boolean skippable, Float skipOffset, boolean autoPlay, Position position) {
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForSkippableMedia(float skipOffset, boolean autoPlay, Position position) {
        return new VastProperties(true, skipOffset, autoPlay, position);
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean autoPlay, Position position) {
        return new VastProperties(false, null, autoPlay, position);
    }

    public boolean isSkippable() {
        return skippable;
    }

    public Float getSkipOffset() {
        return skipOffset;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public Position getPosition() {
        return position;
    }
}
