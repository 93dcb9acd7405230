package io.cloudx.sdk.internal.config

/** The init config came without an auction endpoint; without it no ad can be requested. */
internal class MissingAuctionEndpointException : IllegalStateException("Init config has no auctionEndpointURL")

/** A mediator entry of the init config breaks the mediator config rules. */
internal class InvalidMediatorConfigException(message: String) : IllegalArgumentException(message)
