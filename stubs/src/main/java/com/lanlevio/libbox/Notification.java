// Stand-in for the sing-box native engine (libbox AAR, package renamed com.lanlevio.libbox): only the members the app calls; no traffic.
package com.lanlevio.libbox;

public final class Notification {
    private String typeName = "";
    private String identifier = "";
    private String body = "";

    public String getTypeName() {
        return typeName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getBody() {
        return body;
    }
}
