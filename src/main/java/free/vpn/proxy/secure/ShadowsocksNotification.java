package free.vpn.proxy.secure;

/** The notification class named to the VPN service (by class name; the service falls back to its own). */
public class ShadowsocksNotification {
}
