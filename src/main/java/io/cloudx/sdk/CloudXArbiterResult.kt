package io.cloudx.sdk

/**
 * The arbiter's winner: the platform of the chosen bid and that bid's id ([bidId] is null when no
 * bid won, with platform NONE).
 */
public interface CloudXArbiterResult {
    public val id: String
    public val platform: CloudXArbiterPlatform
    public val platformName: String
    /**
     * Null when no bid won, in which case the platform is NONE.
     */
    public val bidId: String?
    public val extras: Map<String, String>
}
