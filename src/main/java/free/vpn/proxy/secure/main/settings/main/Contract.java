/*
 * Declares the settings screen's three roles: the presenter hands loaded settings to the view and
 * persists each change through the repository.
 */
package free.vpn.proxy.secure.main.settings.main;

import free.vpn.proxy.secure.model.Settings;

public interface Contract {
    public interface View {
        public void initSettings(Settings settings);
    }
    public interface Presenter {
        public void onSettingsChange(Settings settings);
    }
    public interface Repository {
        public void saveSettings(Settings settings);
        public Settings getSettings();
    }
}
