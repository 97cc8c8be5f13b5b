// Stand-in for ics-openvpn's de.blinkt.openvpn.core.IOpenVPNServiceInternal (type only).
package de.blinkt.openvpn.core;

public interface IOpenVPNServiceInternal {
}
