/*
 * Root Gson model of the own-ads reply: a settings object and a list of items. Either one is null
 * when its key is absent from the JSON.
 */
package free.vpn.proxy.secure.ads.ownmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyOwnAds {

    @SerializedName("settings")
    @Expose
    private Settings settings;
    @SerializedName("items")
    @Expose
    private List<Item> items;

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

}
