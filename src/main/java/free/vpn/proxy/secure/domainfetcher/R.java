package free.vpn.proxy.secure.domainfetcher;

public final class R {
    private R() {}
}
