/*
 * Gives subclass screens helpers to place an AdMob or Unity banner in the shared ad container, to
 * open the store page for rating, and to save state on pause. Both banner helpers clear the
 * container before adding, so at most one banner they add is present at a time, centered at
 * wrap_content size. onPause writes the version code, the ad-tap tally and the chosen ad network
 * to the private DataSave preferences.
 */
package jp.gr.java_conf.siranet.biorhythm;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

/**
 * Base for screens with a banner in R.id.cl_ads_container; every subclass layout must contain that
 * view, or onPause fails on a null layout.
 */
public abstract class BaseAdActivity extends AppCompatActivity {

    protected Storage storage;

    /**
     * unitId and adSize go straight to the new AdView, and a new view is created on each call.
     */
    public void showAdMobBanner(Context context, String unitId, AdSize adSize) {
        AdContainerLayout layout = findViewById(R.id.cl_ads_container);

        BaseAdView adView = new AdView(context);
        adView.setAdUnitId(unitId);
        adView.setAdSize(adSize);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // Clearing first means a repeated call replaces the earlier banner instead of stacking a
        // second one.
        layout.removeAllViews();
        layout.addView(adView, 0, params);

        // The view is attached before loadAd, so the ad appears in place once it loads.
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
    }

    public void showUnityBanner(String placementId) {
        AdContainerLayout layout = findViewById(R.id.cl_ads_container);
        layout.removeAllViews();

        // The banner size is fixed at 320x50. The listener callbacks only pass tags to
        // LogUtil.log, which returns without output.
        final BannerView bannerView = new BannerView(this, placementId, new UnityBannerSize(320, 50));
        bannerView.setListener(new BannerView.IListener(){
            @Override
            public void onBannerLoaded(BannerView bannerAdView) {
                LogUtil.log("check1", "onBannerLoaded");
            }
            @Override
            public void onBannerShown(BannerView bannerAdView) {
                LogUtil.log("check1", "onBannerShown");
            }
            @Override
            public void onBannerClick(BannerView bannerAdView) {
                LogUtil.log("check1", "onBannerClick");
            }
            @Override
            public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
                LogUtil.log("check1", "onBannerFailedToLoad");
            }
            @Override
            public void onBannerLeftApplication(BannerView bannerAdView) {
                LogUtil.log("check1", "onBannerLeftApplication");
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layout.addView(bannerView, 0, params);

        bannerView.load();
    }

    public void rateApp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // If no app handles the market: scheme, nothing opens, and the flag below is still
        // written.
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }

        // 評価済みフラグをオンにする
        SharedPreferences preferences = getSharedPreferences("DataSave", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ratedUs", true);
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onPause reads storage.AdCompany, so subclasses must call super.onCreate before the
        // activity can pause.
        storage = Storage.getInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences preferences = getSharedPreferences("DataSave", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The version code is saved on every pause, along with the rest, through one editor
        // committed by apply, which writes in the background.
        int versionCode = AppUtils.getVersionCode(this);
        editor.putInt("versionCode", versionCode);

        // 広告タッチ回数をセーブする
        AdContainerLayout layout = findViewById(R.id.cl_ads_container);
        // The tally is static in AdContainerLayout, so these are the class-wide date and count,
        // not per-screen values; the keys adTouchLastDate and adTouchNum hold them.
        editor.putString("adTouchLastDate", layout.getLastDate());
        editor.putInt("adTouchNum", layout.getTouchNum());

        editor.putInt("AdCompany", storage.AdCompany);
        editor.apply();
    }
}
