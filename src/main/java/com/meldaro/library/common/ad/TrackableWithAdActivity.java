/*
 * Inflates any layout given by resource id into a fresh RelativeLayout, which then becomes the
 * activity's content view. createAdView can pin a standard banner to that root's bottom edge,
 * using a unit id joined from the part fields, and request an ad for it. The lifecycle overrides
 * only pass through to TrackableActivity.
 */
package com.meldaro.library.common.ad;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.meldaro.library.common.analytics.TrackableActivity;

public class TrackableWithAdActivity extends TrackableActivity {
    // ------------------------> ad unit id parts
    private static final boolean AD_SUPPORTED = false;
    private String part0 = "ca-app-pub-";
    private String[] part1 = {"0", "00", "000", "000", "000", "0000"};
    public static final String part2 = "0000000000";
    // ------------------------>
    private boolean initialized = false;
    private AdView adView;

    @Override
    public void setContentView(int layoutResID) {
        RelativeLayout rootContainer = new RelativeLayout(this);
        // Passing rootContainer as the parent attaches the inflated views to it and gives them
        // RelativeLayout layout parameters.
        LayoutInflater.from(this).inflate(layoutResID, rootContainer);
        initialized = true;
        // Resolves to the View overload below, which hands the wrapper to the framework.
        setContentView(rootContainer);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    private void createAdView(RelativeLayout rootContainer) {
        adView = new AdView(this);
        adView.setAdUnitId(part0 + TextUtils.join("", part1) + "/" + part2);
        adView.setAdSize(AdSize.BANNER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Wrap-content sizing plus bottom alignment keeps the banner at banner size along the
        // container's lower edge.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootContainer.addView(adView, params);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
