/*
 * Pairs a name with a package name, and declares no accessors.
 */
package free.vpn.proxy.secure.model;

public class Appp {
    String name;
    String packageName;
}
