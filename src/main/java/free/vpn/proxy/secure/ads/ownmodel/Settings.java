/*
 * Gson model of the settings block: a list of disabled versions, a minimum app version and a
 * session period.
 */
package free.vpn.proxy.secure.ads.ownmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Settings {
    @SerializedName("disabled_versions")
    @Expose
    private List<String> disabledVersions;


    /**
     * Only the session period has a setter. The two version fields are filled only by Gson and
     * otherwise stay null.
     */
    @SerializedName("min_app_version")
    @Expose
    private String minAppVersion;
    @SerializedName("t_sessions_period")
    @Expose
    private Integer tSessionsPeriod;

    public List<String> getDisabledVersions() {
        return disabledVersions;
    }


    public String getMinAppVersion() {
        return minAppVersion;
    }


    public Integer gettSessionsPeriod() {
        return tSessionsPeriod;
    }

    public void settSessionsPeriod(Integer tSessionsPeriod) {
        this.tSessionsPeriod = tSessionsPeriod;
    }
}
