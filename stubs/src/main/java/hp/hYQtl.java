// Stand-in for the obfuscated ad hook hp.hYQtl (where an ad show call was): does nothing.
package hp;

public class hYQtl {
    public static void a() {
    }
}
