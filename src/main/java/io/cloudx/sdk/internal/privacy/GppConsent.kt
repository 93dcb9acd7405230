/*
 * Decoded consent signals, plus a check that says personal data must be removed on any opt-out or
 * denial.
 */
package io.cloudx.sdk.internal.privacy

internal data class GppConsent(
    val saleOptOut: Int? = null,
    val sharingOptOut: Int? = null,
    val purpose1: Boolean? = null,
    val purpose2: Boolean? = null,
    val vendorConsent: Boolean? = null,
) {
    fun requiresPiiRemoval(): Boolean {
        if (saleOptOut == 1 || sharingOptOut == 1) return true
        if (purpose1 == false || purpose2 == false || vendorConsent == false) return true
        // Having no signal at all, as in a default instance, also counts as removal; sharingOptOut
        // is not part of this test.
        if (purpose1 == null && purpose2 == null && vendorConsent == null && saleOptOut == null) return true
        return false
    }
}
