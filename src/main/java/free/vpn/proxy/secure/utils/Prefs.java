/*
 * Wraps one private SharedPreferences file, app_prefs, with a typed getter and setter per key.
 * Scalars use the matching SharedPreferences type. Lists, maps and objects are stored as Gson JSON
 * strings and parsed back with a TypeToken. Every write uses apply, so it is visible in memory at
 * once and reaches disk in the background. A missing key yields the getter's default: false, 0,
 * null, or an empty collection for the ads map and favorites.
 */
package free.vpn.proxy.secure.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.ads.ownmodel.AdsInfo;
import free.vpn.proxy.secure.model.Server;
import free.vpn.proxy.secure.model.ServerConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's saved settings and counters (App.getSp()): SharedPreferences, objects as Gson JSON.
 */
public class Prefs {
    private final SharedPreferences sp;
    /**
     * One Gson instance, reused for every JSON-backed key.
     */
    private final Gson gson = new Gson();

    public Prefs(Context context) {
        sp = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is absent, so every object getter here can return null on a fresh
     * install.
     */
    private <T> T fromJson(String key, java.lang.reflect.Type type) {
        String json = sp.getString(key, null);
        return json == null ? null : gson.fromJson(json, type);
    }

    private void putJson(String key, Object value) {
        // Saving null removes the key, because putString with a null value acts as remove. The
        // next fromJson then returns null.
        sp.edit().putString(key, value == null ? null : gson.toJson(value)).apply();
    }

    public boolean isVIPEnable() { return sp.getBoolean("vip", false); }
    public void setISVipEnable(boolean v) { sp.edit().putBoolean("vip", v).apply(); }

    public void setLastTimeShowNotification(long v) { sp.edit().putLong("lastTimeShowNotification", v).apply(); }

    /**
     * Counters have no increment method. Raising one takes a get and then a set, for example
     * setCountRun(getCountRun() + 1), and that pair is not atomic across threads.
     */
    public int getCountSession() { return sp.getInt("countSession", 0); }
    public void setCountSession(int v) { sp.edit().putInt("countSession", v).apply(); }
    public int getCountRun() { return sp.getInt("countRun", 0); }
    public void setCountRun(int v) { sp.edit().putInt("countRun", v).apply(); }
    public int getCountSuccessConnect() { return sp.getInt("countSuccessConnect", 0); }
    public void setCountSuccessConnect(int v) { sp.edit().putInt("countSuccessConnect", v).apply(); }

    /**
     * Times are stored as longs and read back as 0 when never saved.
     */
    public long getTimeLastSuccessConnect() { return sp.getLong("timeLastSuccessConnect", 0); }
    public void setTimeLastSuccessConnect(long v) { sp.edit().putLong("timeLastSuccessConnect", v).apply(); }
    public long getTimeStartVPN() { return sp.getLong("timeStartVPN", 0); }
    public void setTimeStartVPN(long v) { sp.edit().putLong("timeStartVPN", v).apply(); }
    public long getTimeReStartVPN() { return sp.getLong("timeReStartVPN", 0); }
    public void setTimeReStartVPN(long v) { sp.edit().putLong("timeReStartVPN", v).apply(); }
    public void setTimeLastShownAds(long v) { sp.edit().putLong("timeLastShownAds", v).apply(); }
    public long getAdditionalDomainTime() { return sp.getLong("additionalDomainTime", 0); }
    public void setAdditionalDomainTime(long v) { sp.edit().putLong("additionalDomainTime", v).apply(); }
    public long getAdditionalDomainTimeCounter() { return sp.getLong("additionalDomainTimeCounter", 0); }
    public void setAdditionalDomainTimeCounter(long v) { sp.edit().putLong("additionalDomainTimeCounter", v).apply(); }

    /**
     * String keys return null when never saved.
     */
    public String getLastSuccessDomain() { return sp.getString("lastSuccessDomain", null); }
    public void setLastSuccessDomain(String v) { sp.edit().putString("lastSuccessDomain", v).apply(); }
    public String getServerToken() { return sp.getString("serverToken", null); }
    public void saveServerToken(String v) { sp.edit().putString("serverToken", v).apply(); }
    public String getTokenServerList() { return sp.getString("tokenServerList", null); }
    public void setTokenServerList(String v) { sp.edit().putString("tokenServerList", v).apply(); }

    public boolean getNewLogicServerList() { return sp.getBoolean("newLogicServerList", false); }

    /** One switch under two names: start/Presenter reads it as App.isServerListNewLogic. */
    public void setNewLogicServerList(boolean v) {
        // The static is set before writing, so readers in this process see the new value at once.
        // App.onCreate reads it back from this key at the next start.
        App.isServerListNewLogic = v;
        sp.edit().putBoolean("newLogicServerList", v).apply();
    }

    /**
     * The anonymous TypeToken subclass keeps List<Server> at runtime, so Gson builds Server
     * objects rather than maps. Server's transient image is dropped on save.
     */
    public List<Server> getNewLogicServersList() { return fromJson("newLogicServersList", new TypeToken<List<Server>>() {}.getType()); }
    public void saveNewLogicServersList(List<Server> v) { putJson("newLogicServersList", v); }
    /**
     * Stored as its own JSON copy. Changing the Server object after saving alters nothing stored
     * until it is saved again.
     */
    public Server getCurrentServer() { return fromJson("currentServer", Server.class); }
    public void saveServerCurrent(Server v) { putJson("currentServer", v); }
    public ServerConfig getServerConfig1() { return fromJson("serverConfig1", ServerConfig.class); }
    public void saveServerConfig1(ServerConfig v) { putJson("serverConfig1", v); }

    /**
     * App.startXray reads this each time it starts the VPN.
     */
    public boolean getRuTrafficBypassVpn() { return sp.getBoolean("ruTrafficBypassVpn", false); }
    public void setRuTrafficBypassVpn(boolean v) { sp.edit().putBoolean("ruTrafficBypassVpn", v).apply(); }
    public boolean getMuxEnabled() { return sp.getBoolean("muxEnabled", false); }
    public void setMuxEnabled(boolean v) { sp.edit().putBoolean("muxEnabled", v).apply(); }

    public String getShareInfoPeriod() { return sp.getString("shareInfoPeriod", null); }
    public void setShareInfoPeriod(String v) { sp.edit().putString("shareInfoPeriod", v).apply(); }

    public HashMap<Integer, AdsInfo> getOwnAdsList() {
        // With the TypeToken, Gson turns the JSON object's string keys back into Integer. A
        // missing key gives a new empty map, which is not stored until setOwnAdsList.
        HashMap<Integer, AdsInfo> map = fromJson("ownAdsList", new TypeToken<HashMap<Integer, AdsInfo>>() {}.getType());
        return map == null ? new HashMap<>() : map;
    }
    public void setOwnAdsList(HashMap<Integer, AdsInfo> v) { putJson("ownAdsList", v); }

    public String getAppList() { return sp.getString("appList", null); }
    public void setAppList(String v) { sp.edit().putString("appList", v).apply(); }
    public String getAppListDisable() { return sp.getString("appListDisable", null); }
    public void setAppListDisable(String v) { sp.edit().putString("appListDisable", v).apply(); }

    /**
     * Returns a copy, because the set from getStringSet must not be modified. Editing the copy
     * changes nothing stored until setFavList.
     */
    public Set<String> getFavList() { return new HashSet<>(sp.getStringSet("favList", new HashSet<>())); }
    /**
     * The caller's set is copied, so later edits to it do not reach the stored value.
     */
    public void setFavList(Set<String> v) { sp.edit().putStringSet("favList", new HashSet<>(v)).apply(); }

    public String getSettings() { return sp.getString("settings", null); }
    public void setSettings(String v) { sp.edit().putString("settings", v).apply(); }
}
