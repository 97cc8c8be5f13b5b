package free.vpn.proxy.secure;

/** Told when the VPN consent is not given. */
public interface OnVpnPermissionCancel {
    /**
     * Called when VPN consent isn't granted, such as when the user declines.
     */
    void onPermissionCancel();
}
