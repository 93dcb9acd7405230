package io.cloudx.sdk.internal.privacy

/**
 * Names of common consent management platforms by their IAB CMP id (`IABTCF_CmpSdkID`), for the
 * mediation debugger. An id not listed gives null.
 */
internal object CmpDirectory {
    private val names = mapOf(
        5 to "Usercentrics",
        6 to "Sourcepoint",
        7 to "Didomi",
        10 to "Quantcast",
        28 to "OneTrust",
        300 to "Google",
    )

    /**
     * A null id and an unlisted id both give null. The names are display text only.
     */
    fun nameFor(cmpSdkId: Int?): String? = cmpSdkId?.let { names[it] }
}
