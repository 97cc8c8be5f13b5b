// Stand-in for the sing-box native engine (libbox AAR, package renamed com.lanlevio.libbox): only the members the app calls; no traffic.
package com.lanlevio.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The tun inbound of a config, as the engine hands it to {@code PlatformInterface.openTun}. */
public final class TunOptions {
    private final int mtu;
    private final boolean autoRoute;
    private final boolean strictRoute;
    private final List<RoutePrefix> inet4Address = new ArrayList<>();
    private final List<RoutePrefix> inet6Address = new ArrayList<>();
    private final List<RoutePrefix> inet4Route = new ArrayList<>();
    private final List<RoutePrefix> inet6Route = new ArrayList<>();
    private final List<RoutePrefix> inet4Exclude = new ArrayList<>();
    private final List<RoutePrefix> inet6Exclude = new ArrayList<>();

    TunOptions(int mtu, boolean autoRoute, boolean strictRoute, List<String> addresses, List<String> routes, List<String> excludes) {
        this.mtu = mtu;
        this.autoRoute = autoRoute;
        this.strictRoute = strictRoute;
        split(addresses, inet4Address, inet6Address);
        split(routes, inet4Route, inet6Route);
        split(excludes, inet4Exclude, inet6Exclude);
    }

    private static void split(List<String> cidrs, List<RoutePrefix> v4, List<RoutePrefix> v6) {
        for (String cidr : cidrs) {
            int slash = cidr.indexOf('/');
            String address = slash < 0 ? cidr : cidr.substring(0, slash);
            boolean ipv6 = address.contains(":");
            int prefix = slash < 0 ? (ipv6 ? 128 : 32) : Integer.parseInt(cidr.substring(slash + 1));
            (ipv6 ? v6 : v4).add(new RoutePrefix(address, prefix));
        }
    }

    private static RoutePrefixIterator iterator(List<RoutePrefix> list) {
        Iterator<RoutePrefix> it = new ArrayList<>(list).iterator();
        return new RoutePrefixIterator() {
            @Override public boolean hasNext() { return it.hasNext(); }
            @Override public RoutePrefix next() { return it.next(); }
        };
    }

    public int getMTU() { return mtu; }
    public boolean getAutoRoute() { return autoRoute; }
    public boolean getStrictRoute() { return strictRoute; }

    public StringBox getDNSServerAddress() throws Exception {
        if (inet4Address.isEmpty()) throw new Exception("no IPv4 address on the tun inbound");
        return new StringBox(inet4Address.get(0).address());
    }

    public RoutePrefixIterator getInet4Address() { return iterator(inet4Address); }
    public RoutePrefixIterator getInet6Address() { return iterator(inet6Address); }
    public RoutePrefixIterator getInet4RouteAddress() { return iterator(inet4Route); }
    public RoutePrefixIterator getInet6RouteAddress() { return iterator(inet6Route); }
    public RoutePrefixIterator getInet4RouteRange() { return iterator(inet4Route); }
    public RoutePrefixIterator getInet6RouteRange() { return iterator(inet6Route); }
    public RoutePrefixIterator getInet4RouteExcludeAddress() { return iterator(inet4Exclude); }
    public RoutePrefixIterator getInet6RouteExcludeAddress() { return iterator(inet6Exclude); }
}
