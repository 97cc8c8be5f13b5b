// Stand-in for the native free.vpn.proxy.secure.native1.Ndk (integrity flags): the setters keep nothing.
package free.vpn.proxy.secure.native1;

public class Ndk {
    public static void set1(boolean v) {
    }

    public static void set2(boolean v) {
    }

    public static void set5(boolean v) {
    }

    public static void set7(boolean v) {
    }

    public static void set11(boolean v) {
    }

    public static void set99(boolean v) {
    }
}
