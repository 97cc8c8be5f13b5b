// Stand-in for the sing-box native engine (libbox AAR, package renamed com.lanlevio.libbox): only the members the app calls; no traffic.
package com.lanlevio.libbox;

public interface CommandServerHandler {
    void serviceReload() throws Exception;

    void postServiceClose();

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean isEnabled) throws Exception;
}
