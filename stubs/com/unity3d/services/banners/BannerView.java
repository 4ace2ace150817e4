// Stand-in for the Unity Ads SDK: a banner view that shows a plain grey "Ad" box of the
// banner's size instead of a real ad.
package com.unity3d.services.banners;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class BannerView extends TextView {
    public interface IListener {
        void onBannerLoaded(BannerView view);

        void onBannerShown(BannerView view);

        void onBannerClick(BannerView view);

        void onBannerFailedToLoad(BannerView view, BannerErrorInfo error);

        void onBannerLeftApplication(BannerView view);
    }

    private final UnityBannerSize size;
    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.size = size;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(0xFF333333);
        setBackgroundColor(0xFFDDDDDD);
        float density = getResources().getDisplayMetrics().density;
        int w = Math.round(size.getWidth() * density);
        int h = Math.round(size.getHeight() * density);
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            setLayoutParams(new ViewGroup.LayoutParams(w, h));
        } else {
            lp.width = w;
            lp.height = h;
            setLayoutParams(lp);
        }
        // Loaded is reported at once inside load(), never failure; the real SDK fetches an ad
        // first and may report failure.
        if (listener != null) {
            listener.onBannerLoaded(this);
        }
    }
}
