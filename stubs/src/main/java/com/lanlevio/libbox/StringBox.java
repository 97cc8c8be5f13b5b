// Stand-in for the sing-box native engine (libbox AAR, package renamed com.lanlevio.libbox): only the members the app calls; no traffic.
package com.lanlevio.libbox;

public final class StringBox {
    private final String value;

    public StringBox(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
