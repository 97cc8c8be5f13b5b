/*
 * Fragment that shows a referral link, the referral count, and a five-step chain of circles and
 * connectors filled in up to that count. It hides the activity's action bar while open, and back()
 * shows it again and pops the fragment. onCreateView binds every view before it creates the
 * Presenter. The Presenter fetches RefInfo at once and calls back updateRefInfo. The copy and
 * share buttons and swipe-to-refresh go through the presenter, which calls copyToClipboard,
 * shareLink or updateRefInfo on this fragment.
 */
package free.vpn.proxy.secure.main.referals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import free.vpn.proxy.secure.R;
import free.vpn.proxy.secure.main.ActivityView;
import free.vpn.proxy.secure.model.RefInfo;

public class FragmentView extends Fragment implements Contract.View {

    Contract.Presenter mPresenter;
    TextView tvCountRef;
    TextView tvLinkText;
    SwipeRefreshLayout srl;

    TextView refC1,refC2,refC3,refC4,refC5;
    View refV1,refV2,refV3,refV4;

    /**
     * Posts the work to the UI thread, where it hides the keyboard, shows the action bar again and
     * pops this fragment. Any exception inside is swallowed, so a failed pop leaves the screen as
     * it is.
     */
    void back() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    free.vpn.proxy.secure.main.feedback.FragmentView.hideKeyboard(getActivity());
                    ((ActivityView)getActivity()).llActionBar.setVisibility(View.VISIBLE);
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                } catch (Exception e) {
                }
            }
        });

    }

    @Override
    public void copyToClipboard() {

        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies whatever the link label currently shows, not a value held by the presenter.
        ClipData clip = ClipData.newPlainText("text", tvLinkText.getText().toString());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getContext(), "Copied", Toast.LENGTH_SHORT).show();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_referals,container,false);
        ((ActivityView)getActivity()).llActionBar.setVisibility(View.GONE);

        TextView tvTitle = v.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.lbl_get_vip_free);
        tvLinkText=v.findViewById(R.id.textView6);
        tvCountRef=v.findViewById(R.id.textView3);
        srl = v.findViewById(R.id.srl);
        srl.setOnRefreshListener(()->{
            mPresenter.onRefresh();
            // The spinner is cleared right after the request is made, not when new data arrives.
            srl.setRefreshing(false);
        });

        Button btnRefCopyLink = v.findViewById(R.id.btn_ref_copy_link);
        Button btnRefShareLink = v.findViewById(R.id.btn_ref_share_link);
        btnRefCopyLink.setOnClickListener(v1 -> mPresenter.onClickCopyLink());
        btnRefShareLink.setOnClickListener(v1 -> mPresenter.onClickShareLink());

        ImageView ivDrawer = v.findViewById(R.id.iv_drawer);

        refC1 =  v.findViewById(R.id.tv_refC1);
        refV1 =  v.findViewById(R.id.tv_refV1);

        refC2 =  v.findViewById(R.id.tv_refC2);
        refV2 =  v.findViewById(R.id.tv_refV2);

        refC3 =  v.findViewById(R.id.tv_refC3);
        refV3 =  v.findViewById(R.id.tv_refV3);

        refC4 =  v.findViewById(R.id.tv_refC4);
        refV4 =  v.findViewById(R.id.tv_refV4);

        refC5 =  v.findViewById(R.id.tv_refC5);

        ivDrawer.setOnClickListener(v2 -> back());

        // Created last because the Presenter's constructor fetches RefInfo and calls updateRefInfo
        // synchronously. That call needs tvCountRef, tvLinkText and the graph views already bound.
        mPresenter=new Presenter(this);

        return  v;

    }

    /**
     * Resets the graph: all five circles get the unselected color and all four connectors become
     * invisible. Without this, a lower count after a refresh would keep the earlier fills.
     */
    void setDefGraphValues(){
        setShapeBackground(refC1,R.color.ref_unselect);
        setShapeBackground(refC2,R.color.ref_unselect);
        setShapeBackground(refC3,R.color.ref_unselect);
        setShapeBackground(refC4,R.color.ref_unselect);
        setShapeBackground(refC5,R.color.ref_unselect);

        refV1.setVisibility(View.INVISIBLE);
        refV2.setVisibility(View.INVISIBLE);
        refV3.setVisibility(View.INVISIBLE);
        refV4.setVisibility(View.INVISIBLE);

    }

    void setShapeBackground(TextView textView,int color){
        // Tints the existing background drawable with SRC_ATOP instead of replacing it, so the
        // drawable's shape and alpha stay and only its color changes.
        textView.getBackground().setColorFilter(getActivity().getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    void setViewColor(View view,int color){
        // Colors a connector and makes it visible; setDefGraphValues hides it again.
        view.setBackgroundColor(getActivity().getResources().getColor(color));
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void shareLink() {

        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "VPN");
            // The link text is appended straight after the recommendation string, with no
            // separator added here.
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.lbl_recomendations)+tvLinkText.getText().toString());
            // The chooser has an empty title, and any exception from starting it is dropped.
            startActivity(Intent.createChooser(share, ""));
        } catch (Exception e) {
        }
    }

    /**
     * Fills circles up to countRef, with at most five. Connector refVi is shown in circle i's
     * color once circle i+1 is filled. For example, countRef 3 fills refC1 to refC3 and shows
     * refV1 and refV2. Zero or a negative count leaves everything unselected.
     */
    void updateGraph(int countRef){
        setDefGraphValues();

        if(countRef>0)
            setShapeBackground(refC1,R.color.ref_c1);
        if(countRef>1) {
            setShapeBackground(refC2,R.color.ref_c2);
            setViewColor(refV1,R.color.ref_c1);
        }
        if(countRef>2){
            setShapeBackground(refC3,R.color.ref_c3);
            setViewColor(refV2,R.color.ref_c2);
        }

        if(countRef>3){
            setShapeBackground(refC4,R.color.ref_c4);
            setViewColor(refV3,R.color.ref_c3);
        }

        if(countRef>4){
            setShapeBackground(refC5,R.color.ref_c5);
            setViewColor(refV4,R.color.ref_c4);
        }

    }


    @Override
    public void updateRefInfo(RefInfo refInfo) {
        // The count is formatted into the header resource, so that string's placeholder must
        // accept the type getCountRef returns.
        tvCountRef.setText(String.format(getActivity().getResources().getString(R.string.lbl_get_vip_free_header2),refInfo.getCountRef()));
        tvLinkText.setText(refInfo.getRefLink());
        updateGraph(refInfo.getCountRef());
    }
}
