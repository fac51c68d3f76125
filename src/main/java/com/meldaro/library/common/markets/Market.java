package com.meldaro.library.common.markets;

/**
 * The store an app build is published in: the link that opens an app's page in the store's own
 * application, and the web page used when that application is missing. The package name follows
 * either prefix.
 */
public enum Market {
    GOOGLE_PLAY("market://details?id=", "https://play.google.com/store/apps/details?id="),
    AMAZON("amzn://apps/android?p=", "https://www.amazon.com/gp/mas/dl/android?p="),
    SAMSUNG_STORE("samsungapps://ProductDetail/", "https://apps.samsung.com/appquery/appDetail.as?appId="),
    CHINA("market://details?id=", "https://app.mi.com/details?id=");

    public final String linkPrefix;
    public final String webLinkPrefix;

    Market(String linkPrefix, String webLinkPrefix) {
        this.linkPrefix = linkPrefix;
        this.webLinkPrefix = webLinkPrefix;
    }
}
