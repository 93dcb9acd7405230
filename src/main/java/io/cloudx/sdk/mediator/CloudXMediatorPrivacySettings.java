package io.cloudx.sdk.mediator;

/** The privacy flags a mediator reads: resolved values, and the ones the app set by hand (null: unknown). */
public interface CloudXMediatorPrivacySettings {
    Boolean getHasUserConsent();

    /**
     * This is a boxed Boolean, so null stays distinct from false and means unknown.
     */
    Boolean isDoNotSell();

    Boolean getManualHasUserConsent();

    Boolean getManualIsDoNotSell();
}
