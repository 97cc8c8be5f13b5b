package com.lanlevio.basevpn.vpn.api

/**
 * Why a connect or disconnect command was not accepted.
 */
enum class RejectionReason {
    SHUTDOWN,
    ALREADY_CONNECTING,
    ALREADY_CONNECTED,
    ALREADY_DISCONNECTED,
    ALREADY_DISCONNECTING,
    CANCELLED_BY_DISCONNECT,
    INVALID_CONFIG,
    SERVICE_START_FAILED,
    /**
     * IPC_TIMEOUT and IPC_CONNECTION_FAILED match the two UnavailableReason values.
     */
    IPC_TIMEOUT,
    IPC_CONNECTION_FAILED,
    UNKNOWN_ERROR,
}
