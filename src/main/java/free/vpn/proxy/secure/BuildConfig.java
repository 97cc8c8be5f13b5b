package free.vpn.proxy.secure;

/** Build values (Gradle would generate this class). */
public final class BuildConfig {
    public static final String APPLICATION_ID = "free.vpn.proxy.secure";
    public static final int VERSION_CODE = 172;
    public static final String VERSION_NAME = "2.6.9";
}
