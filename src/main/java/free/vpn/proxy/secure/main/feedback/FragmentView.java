/*
 * A feedback fragment whose code only wires up closing. Both the iv_drawer icon and button2 hide
 * the keyboard and pop the back stack. hideKeyboard is public and static and needs only an
 * activity. The form fields come from the layout alone.
 */
package free.vpn.proxy.secure.main.feedback;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import free.vpn.proxy.secure.R;

/**
 * Questions / feedback screen: name, e-mail and message fields; send and back close it.
 */
public class FragmentView extends Fragment {

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With no focused view, a new unattached View is used, so view is never null when
        // getWindowToken is called.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.lbl_feedback);
        View.OnClickListener close = v -> {
            hideKeyboard(getActivity());
            // popBackStackImmediate runs the pop synchronously before the handler returns.
            // getActivity must not be null here, so the fragment has to still be attached when
            // clicked.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        };
        view.findViewById(R.id.iv_drawer).setOnClickListener(close);
        view.findViewById(R.id.button2).setOnClickListener(close);
        return view;
    }
}
