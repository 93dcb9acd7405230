package io.cloudx.sdk.mediator

/** Passes the user's privacy choices on to a mediator's SDK; loaded as `<package>.PrivacyHandler`. */
abstract class CloudXMediatorPrivacyHandler {
    abstract fun updatePrivacySettings(params: CloudXMediatorPrivacyParams)
}

/** What [CloudXMediatorPrivacyHandler.updatePrivacySettings] gets. */
interface CloudXMediatorPrivacyParams : CloudXMediatorParams {
    /**
     * The settings come with the shared params, so the handler also has the context and logger to
     * apply them.
     */
    val settings: CloudXMediatorPrivacySettings
}
