/*
 * Keeps settings as a Gson JSON string in the app's preference store; getSettings returns null
 * when that stored string is null.
 */
package free.vpn.proxy.secure.main.settings.main;

import com.google.gson.Gson;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.model.Settings;

public class Repository implements Contract.Repository {

    @Override
    public void saveSettings(Settings settings) {
        App.getSp().setSettings(new Gson().toJson(settings));
    }

    @Override
    public Settings getSettings() {
        return new Gson().fromJson(App.getSp().getSettings(), Settings.class);
    }
}
