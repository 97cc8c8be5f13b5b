/*
 * The house-ad banner screen, in a view-presenter pair. Clicks on the image and on the close text
 * go to the Presenter, which calls back openBannerLink or closeBanner. The link URL is read from
 * App.myOwnAdsItem when the link opens.
 */
package free.vpn.proxy.secure.main.banner;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.R;

/**
 * House-ad banner (App.myOwnAdsItem): a click opens its link, the close button finishes.
 */
public class ActivityView extends AppCompatActivity implements Contract.View {
    Contract.Presenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner);
        mPresenter = new Presenter(this);
        findViewById(R.id.iv_banner).setOnClickListener(v -> mPresenter.onBannerClick());
        findViewById(R.id.tv_close).setOnClickListener(v -> mPresenter.onCloseClick());
    }

    @Override
    public void closeBanner() {
        finish();
    }

    @Override
    public void openBannerLink() {
        try {
            // Any exception, such as no app able to handle the URI or a null item, is caught, and
            // the screen stays open.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.myOwnAdsItem.getLinkUrl())));
        } catch (Exception ignored) {
        }
    }
}
