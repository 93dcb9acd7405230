package io.cloudx.sdk.internal.privacy

/**
 * Result of resolving a privacy flag from both the consent framework value
 * and the manually-set value.
 *
 * Resolution is "consent framework first, then manual": the consent framework
 * value wins when present, the manual value is only used otherwise, and
 * `value == null` means neither source provided a value.
 */
internal data class ResolvedPrivacyFlag(
    val value: Boolean?,
    val source: Source,
    val manual: Boolean?
) {
    /**
     * Unset pairs only with a null value, so callers can tell "no source" apart from an explicit
     * false.
     */
    enum class Source { ConsentFramework, ManualSetter, Unset }

    companion object {
        /**
         * Resolves a privacy flag using the [fromConsentFramework] value first
         * and falling back to the manually-set [manual] value.
         */
        fun of(fromConsentFramework: Boolean?, manual: Boolean?): ResolvedPrivacyFlag {
            return when {
                // A framework value of false still wins over a manual true; only a null framework
                // value lets the manual setting apply.
                fromConsentFramework != null -> ResolvedPrivacyFlag(
                    value = fromConsentFramework,
                    source = Source.ConsentFramework,
                    manual = manual
                )

                // The manual value is kept in both branches, so callers can see a manual setting
                // even when the framework overrode it.
                manual != null -> ResolvedPrivacyFlag(
                    value = manual,
                    source = Source.ManualSetter,
                    manual = manual
                )

                else -> ResolvedPrivacyFlag(
                    value = null,
                    source = Source.Unset,
                    manual = null
                )
            }
        }
    }
}
