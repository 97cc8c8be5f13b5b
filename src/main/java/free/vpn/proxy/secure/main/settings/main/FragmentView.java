package free.vpn.proxy.secure.main.settings.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import free.vpn.proxy.secure.R;
import free.vpn.proxy.secure.model.Settings;

/**
 * The switches swStartAuto, swUpdate and swNotify have the ids sw, sw1 and sw2.
 */
public class FragmentView extends Fragment implements Contract.View, View.OnClickListener{
    Switch swStartAuto, swUpdate, swNotify;
    /**
     * The object the switches edit, set only by initSettings; clicks before it is set would fail
     * on the null reference.
     */
    Settings mSettings;
    Presenter mPresenter;
    ConstraintLayout constraintLayout;

    /**
     * Called from the Presenter constructor during onCreateView, so the switch fields are already
     * bound when it runs.
     */
    public void initSettings(Settings settings){
        mSettings = settings;
        swStartAuto.setChecked(settings.isStartAuto());
        swUpdate.setChecked(settings.isUpdate());
        swNotify.setChecked(settings.isNoify());

    }

    /**
     * Every click saves the whole settings object.
     */
    @Override
    public void onClick(View v) {
        // Only the clicked switch is read into mSettings, while the other two fields keep their
        // earlier values.
        switch (v.getId()){
            case R.id.sw:{
                mSettings.setStartAuto(swStartAuto.isChecked());
                break;
            }
            case R.id.sw1:{
                mSettings.setUpdate(swUpdate.isChecked());
                break;
            }
            case R.id.sw2:{
                mSettings.setNoify(swNotify.isChecked());
                break;
            }

        }
        mPresenter.onSettingsChange(mSettings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with no parent, so the root's layout parameters are not taken from
        // the container.
        View view = inflater.inflate(R.layout.fragment_settings, null);
        // строка заголовка
        ((TextView)view.findViewById(R.id.tv_title)).setText(R.string.lbl_settings);
        view.findViewById(R.id.iv_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon leaves the screen by popping the fragment back stack at once.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        swStartAuto = view.findViewById(R.id.sw);
        swUpdate = view.findViewById(R.id.sw1);
        swNotify = view.findViewById(R.id.sw2);
        swStartAuto.setOnClickListener(this);
        swUpdate.setOnClickListener(this);
        swNotify.setOnClickListener(this);
        // Must come after the switches are bound, because the constructor calls initSettings,
        // which sets their checked state.
        mPresenter = new Presenter(this);
        return view;
    }
}
