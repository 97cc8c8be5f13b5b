// Stand-in for the obfuscated ad hook hp.AdTracker (where an ad load call was): does nothing.
package hp;

public class AdTracker {
    public static void track() {
    }
}
