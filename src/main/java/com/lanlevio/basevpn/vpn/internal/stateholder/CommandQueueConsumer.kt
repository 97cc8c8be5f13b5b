package com.lanlevio.basevpn.vpn.internal.stateholder

/**
 * Consumer side of [CommandQueue].
 */
interface CommandQueueConsumer {
    /**
     * The result is non-null, so with nothing queued this call cannot return.
     */
    suspend fun poll(): CommandQueue.PendingCommand
}
