package free.vpn.proxy.secure.main;

/**
 * Final and empty: it declares no fields, methods or constructors.
 */
public final class Presenter$$ExternalSyntheticBackport0 {}
