/*
 * Gson model of one entry in the own-ads items list, mapping the snake_case JSON keys onto fields.
 */
package free.vpn.proxy.secure.ads.ownmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Item {
    /**
     * Every field is a boxed type, so a key missing from the JSON leaves null. Callers must check
     * for null before treating these values as numbers.
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("link_url")
    @Expose
    private String linkUrl;
    @SerializedName("popup_url")
    @Expose
    private String popupUrl;
    @SerializedName("k_session_start")
    @Expose
    private Integer kSessionStart;
    @SerializedName("m_show_count")
    @Expose
    private Integer mShowCount;
    @SerializedName("n_sessions_period")
    @Expose
    private Integer nSessionsPeriod;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getPopupUrl() {
        return popupUrl;
    }

    public void setPopupUrl(String popupUrl) {
        this.popupUrl = popupUrl;
    }

    public Integer getkSessionStart() {
        return kSessionStart;
    }

    public void setkSessionStart(Integer kSessionStart) {
        this.kSessionStart = kSessionStart;
    }

    public Integer getmShowCount() {
        return mShowCount;
    }

    public void setmShowCount(Integer mShowCount) {
        this.mShowCount = mShowCount;
    }

    public Integer getnSessionsPeriod() {
        return nSessionsPeriod;
    }

    public void setnSessionsPeriod(Integer nSessionsPeriod) {
        this.nSessionsPeriod = nSessionsPeriod;
    }
}
