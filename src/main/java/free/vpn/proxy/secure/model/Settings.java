/*
 * Three boolean flags, each with a matching getter and setter that read or overwrite it directly.
 * All three default to false in a new instance.
 */
package free.vpn.proxy.secure.model;

public class Settings {
    boolean isNoify;
    boolean isStartAuto;
    boolean isUpdate;

    public boolean isUpdate() {
        return this.isUpdate;
    }

    public void setUpdate(boolean update) {
        this.isUpdate = update;
    }

    public boolean isStartAuto() {
        return this.isStartAuto;
    }

    public void setStartAuto(boolean startAuto) {
        this.isStartAuto = startAuto;
    }

    public boolean isNoify() {
        return this.isNoify;
    }

    public void setNoify(boolean noify) {
        this.isNoify = noify;
    }
}
