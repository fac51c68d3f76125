package com.yandex.mobile.ads.nativeads;

/** Stand-in for Yandex Mobile Ads' native-ad rating view type (an ad service, not rebuilt). */
public interface Rating {
    void setRating(float rating);

    float getRating();
}
