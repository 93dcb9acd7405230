package io.cloudx.sdk.internal.util

import java.util.UUID

/** A fresh random UUID in its standard string form. */
internal fun randomUUID(): String = UUID.randomUUID().toString()
