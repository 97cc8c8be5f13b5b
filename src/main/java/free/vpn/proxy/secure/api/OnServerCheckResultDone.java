/*
 * Receives the first reachable server, or null when none of the probed servers connected.
 */
package free.vpn.proxy.secure.api;

import free.vpn.proxy.secure.model.Server;

public interface OnServerCheckResultDone {
    void onServerCheckResultDone(Server checkedServer);
}
