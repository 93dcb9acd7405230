/*
 * Each init environment is a nested subclass holding its endpoint url; the private constructor
 * keeps these four the only subclasses.
 */
package io.cloudx.sdk.internal.testing

/**
 * CloudX init/provisioning environment override.
 */
@CXInternalTestingApi
sealed class CXInitServer private constructor(val url: String) {
    object Production : CXInitServer("https://sdk.advendor.example/config")
    object Staging : CXInitServer("https://sdk-stage.advendor.example/config")
    object Development : CXInitServer("https://provisioning-dev.advendor.example/sdk")
    /**
     * Custom is a plain class, so two instances with the same url are not equal; compare their url
     * instead.
     */
    class Custom(url: String) : CXInitServer(url)
}
