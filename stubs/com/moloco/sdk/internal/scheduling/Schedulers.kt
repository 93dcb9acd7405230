// Stand-in for the Moloco SDK's coroutine dispatchers.
package com.moloco.sdk.internal.scheduling

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

interface DispatcherProvider {
    val io: CoroutineDispatcher
    val main: CoroutineDispatcher
}

object Schedulers {
    val io: CoroutineDispatcher get() = Dispatchers.IO

    fun dispatcherProvider(): DispatcherProvider = object : DispatcherProvider {
        override val io: CoroutineDispatcher get() = Schedulers.io
        override val main: CoroutineDispatcher get() = Dispatchers.Main
    }
}
