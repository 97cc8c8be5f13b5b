/*
 * Loads the stored settings at construction, or a new default Settings when none are stored,
 * pushes them into the view and saves every later change.
 */
package free.vpn.proxy.secure.main.settings.main;

import free.vpn.proxy.secure.model.Settings;

public class Presenter implements Contract.Presenter{

    Contract.View mView;
    Contract.Repository mRepository;
    public Presenter(Contract.View view){
        mView = view;
        mRepository = new Repository();
        if(mRepository.getSettings()==null) mView.initSettings(new Settings());
        else mView.initSettings(mRepository.getSettings());
    }
    @Override
    public void onSettingsChange(Settings settings) {
        mRepository.saveSettings(settings);
    }
}
