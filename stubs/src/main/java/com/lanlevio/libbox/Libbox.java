// Stand-in for the sing-box native engine (libbox AAR, package renamed com.lanlevio.libbox): only the members the app calls; no traffic.
package com.lanlevio.libbox;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * newService checks that the config is a JSON object; the service it returns asks the platform for
 * the tun (openTun) on start when the config has a "tun" inbound, as the engine does, and reports
 * start and close through writeLog.
 */
public final class Libbox {
    private Libbox() {
    }

    public static void setup(SetupOptions options) throws Exception {
    }

    public static void redirectStderr(String path) throws Exception {
    }

    public static void setMemoryLimit(boolean enabled) {
    }

    public static BoxService newService(String configContent, PlatformInterface platform) throws Exception {
        JSONObject config;
        try {
            config = new JSONObject(configContent);
        } catch (JSONException e) {
            throw new Exception("decode config: " + e.getMessage(), e);
        }
        JSONObject tun = null;
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "tun".equals(inbound.optString("type"))) tun = inbound;
        }
        final JSONObject tunInbound = tun;
        return new BoxService() {
            @Override
            public void start() throws Exception {
                if (tunInbound != null) {
                    int fd = platform.openTun(new TunOptions(
                            tunInbound.optInt("mtu", 9000),
                            tunInbound.optBoolean("auto_route"),
                            tunInbound.optBoolean("strict_route"),
                            strings(tunInbound, "address", "inet4_address", "inet6_address"),
                            strings(tunInbound, "route_address"),
                            strings(tunInbound, "route_exclude_address")));
                    if (fd < 0) throw new Exception("open tun: bad fd " + fd);
                }
                platform.writeLog("sing-box started");
            }

            @Override
            public void close() {
                platform.writeLog("sing-box closed");
            }
        };
    }

    private static List<String> strings(JSONObject object, String... keys) {
        List<String> out = new ArrayList<>();
        for (String key : keys) {
            JSONArray array = object.optJSONArray(key);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) out.add(array.optString(i));
            } else if (object.has(key)) {
                out.add(object.optString(key));
            }
        }
        return out;
    }
}
