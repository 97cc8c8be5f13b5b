/*
 * Gson model of a server's connection settings: one xray string plus host and ShadowsocksR fields.
 * Every field, ss_port included, is a String. The class exposes getters only, so its values come
 * from deserialization.
 */
package free.vpn.proxy.secure.model;

/**
 * A server's connection config (openvpn-server/config/{id}): the Xray share link, plus the ShadowsocksR fields.
 */
public class ServerConfig {
    String xray;
    String host;
    String ss_port;
    String ss_password;
    String ss_protocol;
    String ss_obfs;
    String ss_encryption_method;

    public String getXray() {
        return xray;
    }

    public String getHost() {
        return host;
    }

    public String getSs_port() {
        return ss_port;
    }

    public String getSs_password() {
        return ss_password;
    }

    public String getSs_protocol() {
        return ss_protocol;
    }

    public String getSs_obfs() {
        return ss_obfs;
    }

    public String getSs_encryption_method() {
        return ss_encryption_method;
    }
}
