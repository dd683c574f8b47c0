// Stand-in for the Google Mobile Ads SDK banner view: there is no ad network here, so it draws a
// thin light grey bar where the banner goes and every loadAd ends in onAdFailedToLoad(NO_FILL),
// posted to the main looper and given to whichever listener is set by then.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * This is a plain View, unlike the SDK's AdView, which is a ViewGroup holding the ad.
 */
public class AdView extends View {

    private AdSize adSize = AdSize.BANNER;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
        applyMinimumSize();
    }

    public void setAdSize(AdSize size) {
        adSize = size;
        applyMinimumSize();
        requestLayout();
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void applyMinimumSize() {
        setMinimumWidth(dp(adSize.getWidth()));
        setMinimumHeight(dp(adSize.getHeight()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wrap to the banner size (a plain View would fill all the room it is offered).
        setMeasuredDimension(resolveSize(dp(adSize.getWidth()), widthMeasureSpec),
                resolveSize(dp(adSize.getHeight()), heightMeasureSpec));
    }
}
