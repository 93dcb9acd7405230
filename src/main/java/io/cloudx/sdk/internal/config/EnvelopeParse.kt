package io.cloudx.sdk.internal.config

/**
 * Result of parsing a config envelope: absent, malformed, or present with its
 * [ConfigRevision] and the config as a JSON string.
 */
internal sealed class EnvelopeParse {
    /**
     * No envelope was present, which is different from a malformed one.
     */
    object Absent : EnvelopeParse()

    /**
     * The revision here cannot be null, unlike the revision parameter of ConfigStore.apply.
     */
    data class Present(
        val revision: ConfigRevision,
        val configJson: String,
    ) : EnvelopeParse()

    /** The envelope could not be parsed; [reason] says why. */
    data class Malformed(val reason: String) : EnvelopeParse()
}
