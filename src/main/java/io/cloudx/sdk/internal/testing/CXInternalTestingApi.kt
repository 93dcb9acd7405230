package io.cloudx.sdk.internal.testing

/** Marks the settings meant for testing the SDK (server choice, debug switches), not for apps. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class CXInternalTestingApi
