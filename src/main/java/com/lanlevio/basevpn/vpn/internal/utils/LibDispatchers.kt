/*
 * Main, io and default dispatchers used inside the library.
 */
package com.lanlevio.basevpn.vpn.internal.utils

import kotlinx.coroutines.CoroutineDispatcher

interface LibDispatchers {
    val main: CoroutineDispatcher
    val io: CoroutineDispatcher
    val default: CoroutineDispatcher
}
