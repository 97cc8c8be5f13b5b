// Stand-in for the ShadowsocksR module's com.lanlevio.shadowsocksr.ShadowsocksRVpnConfig (a dead path: only built, never started).
package com.lanlevio.shadowsocksr;

public class ShadowsocksRVpnConfig {
    public ShadowsocksRVpnConfig(String name, String host, Integer localPort, Integer remotePort, String password,
                                 String protocol, String protocolParam, String obfs, String obfsParam, String method,
                                 String dns, String dnsPort) {
    }
}
