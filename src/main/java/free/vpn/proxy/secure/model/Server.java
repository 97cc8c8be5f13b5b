/*
 * Gson model of one server entry. The ID is read from either openvpn_servers_id or id. image is
 * transient, so Gson neither writes nor reads it, and it is null after loading. Only the ID,
 * title, pingTime and image have setters. The other fields are set only by deserialization.
 */
package free.vpn.proxy.secure.model;

import android.graphics.drawable.Drawable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One VPN server of the API's server list (Gson); pingTime is filled locally, image is never saved.
 */
public class Server {
    /**
     * If the JSON carries both keys, Gson keeps whichever it reads last.
     */
    @SerializedName(value = "openvpn_servers_id", alternate = {"id"})
    int openvpn_servers_id;
    String title;
    String country;
    String ip;
    int type;
    int load;
    List<String> xray;
    String pingTime;
    transient Drawable image;

    public int getOpenvpn_servers_id() {
        return openvpn_servers_id;
    }

    public void setOpenvpn_servers_id(int openvpn_servers_id) {
        this.openvpn_servers_id = openvpn_servers_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCountry() {
        return country;
    }

    public String getIp() {
        return ip;
    }

    public int getType() {
        return type;
    }

    public int getLoad() {
        return load;
    }

    public List<String> getXray() {
        return xray;
    }

    public String getPingTime() {
        return pingTime;
    }

    public void setPingTime(String pingTime) {
        this.pingTime = pingTime;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }
}
