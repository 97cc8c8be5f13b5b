/*
 * Stages of a requested connect or disconnect, named in stage log lines.
 */
package com.lanlevio.basevpn.vpn.domain.model

import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal

@LibraryInternal
enum class OperationStage {
    CONNECT_REQUESTED,
    DISCONNECT_REQUESTED,
}
