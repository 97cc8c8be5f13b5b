package free.vpn.proxy.secure.githubfetcher;

public final class R {
    private R() {}
}
