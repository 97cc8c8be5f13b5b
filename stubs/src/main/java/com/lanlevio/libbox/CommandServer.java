// Stand-in for the sing-box native engine (libbox AAR, package renamed com.lanlevio.libbox): only the members the app calls; no traffic.
package com.lanlevio.libbox;

public class CommandServer {
    private BoxService service;

    public void setService(BoxService service) {
        this.service = service;
    }

    public void writeMessage(String message) {
    }

    public void start() throws Exception {
    }

    public void close() throws Exception {
    }
}
