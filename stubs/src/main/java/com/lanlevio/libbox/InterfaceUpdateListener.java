// Stand-in for the sing-box native engine (libbox AAR, package renamed com.lanlevio.libbox): only the members the app calls; no traffic.
package com.lanlevio.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
