package io.cloudx.sdk.internal.httpclient

/** OkHttp request tag carrying the mediator-attempt JSON of a bid request. */
internal data class MediatorAttemptPayloadTag(val payload: String)
