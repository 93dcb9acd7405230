package io.cloudx.sdk.internal.renderer.omid

/** Creative HTML after OMID injection; [injected] tells whether the OMID script is in it. */
internal class OmidHtml(val html: String, omidEligible: Boolean) {
    val injected: Boolean = omidEligible
}
