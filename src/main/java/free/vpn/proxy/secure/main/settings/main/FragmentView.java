package free.vpn.proxy.secure.main.settings.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import free.vpn.proxy.secure.R;
import free.vpn.proxy.secure.model.Settings;

/**
 * The three switches map to the ids sw, sw1 and sw2, one number apart from the field names.
 */
public class FragmentView extends Fragment implements Contract.View, View.OnClickListener{
    Switch sw1, sw2, sw3;
    Settings mSettings;
    Presenter mPresenter;
    ConstraintLayout constraintLayout;

    /**
     * Must run after onCreateView has assigned the switches, or the setChecked calls fail on null
     * fields.
     */
    public void initSettings(Settings settings){
        mSettings = settings;
        sw1.setChecked(settings.isStartAuto());
        sw2.setChecked(settings.isUpdate());
        sw3.setChecked(settings.isNoify());

    }

    /**
     * Every click saves the whole settings object.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sw:{
                mSettings.setStartAuto(sw1.isChecked());
                break;
            }
            case R.id.sw1:{
                mSettings.setUpdate(sw2.isChecked());
                break;
            }
            case R.id.sw2:{
                mSettings.setNoify(sw3.isChecked());
                break;
            }

        }
        mPresenter.onSettingsChange(mSettings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, null);
        // строка заголовка
        ((TextView)view.findViewById(R.id.tv_title)).setText(R.string.lbl_settings);
        ((ImageView)view.findViewById(R.id.iv_drawer)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        sw1 = view.findViewById(R.id.sw);
        sw2 = view.findViewById(R.id.sw1);
        sw3 = view.findViewById(R.id.sw2);
        sw1.setOnClickListener(this);
        sw2.setOnClickListener(this);
        sw3.setOnClickListener(this);
        // Created last because its constructor calls initSettings, which needs the switches found
        // above.
        mPresenter = new Presenter(this);
        return view;
    }
}
