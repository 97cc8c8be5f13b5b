// Stand-in for the sing-box native engine (libbox AAR, package renamed com.lanlevio.libbox): only the members the app calls; no traffic.
package com.lanlevio.libbox;

public final class NetworkInterface {
    private String name;
    private int index;
    private int mtu;
    private int type;
    private StringIterator dnsServer;
    private StringIterator addresses;
    private int flags;
    private boolean metered;

    public String getName() { return name; }
    public void setName(String value) { name = value; }
    public int getIndex() { return index; }
    public void setIndex(int value) { index = value; }
    public int getMTU() { return mtu; }
    public void setMTU(int value) { mtu = value; }
    public int getType() { return type; }
    public void setType(int value) { type = value; }
    public StringIterator getDNSServer() { return dnsServer; }
    public void setDNSServer(StringIterator value) { dnsServer = value; }
    public StringIterator getAddresses() { return addresses; }
    public void setAddresses(StringIterator value) { addresses = value; }
    public int getFlags() { return flags; }
    public void setFlags(int value) { flags = value; }
    public boolean getMetered() { return metered; }
    public void setMetered(boolean value) { metered = value; }
}
