// Stand-in for the sing-box native engine (libbox AAR, package renamed com.lanlevio.libbox): only the members the app calls; no traffic.
package com.lanlevio.libbox;

public interface StringIterator {
    int len();

    boolean hasNext();

    String next();
}
