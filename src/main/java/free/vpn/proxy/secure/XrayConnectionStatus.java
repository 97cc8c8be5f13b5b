package free.vpn.proxy.secure;

/** Told when the VPN connection comes up or goes down. */
public interface XrayConnectionStatus {
    /**
     * Called when the tunnel comes up; onDisconnected covers it going down.
     */
    void onConnected();

    void onDisconnected();
}
