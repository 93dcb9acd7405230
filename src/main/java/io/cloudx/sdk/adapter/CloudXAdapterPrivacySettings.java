package io.cloudx.sdk.adapter;

/** The privacy flags an adapter reads: resolved values, and the ones the app set by hand (null: unknown). */
public interface CloudXAdapterPrivacySettings {
    /**
     * Boxed Boolean: null means unknown, not false, and unboxing a null throws.
     */
    Boolean getHasUserConsent();

    Boolean isDoNotSell();

    Boolean getManualHasUserConsent();

    Boolean getManualIsDoNotSell();

    /** This network's own consent flag, when the app set one for it. */
    Boolean getNetworkHasUserConsent();
}
