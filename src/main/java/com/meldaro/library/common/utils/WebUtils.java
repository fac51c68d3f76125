/*
 * Static network helpers with no shared state: a connectivity check, an image download into a
 * Drawable, an HTTP HEAD probe for whether a URL answers 200, and a promo link builder whose path
 * depends on the market and the device language. The download and the probe run synchronously on
 * the calling thread.
 */
package com.meldaro.library.common.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meldaro.library.common.markets.Market;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network is treated as offline; a network that is still connecting counts as
        // online.
        if (ni == null) {
            return false;
        } else {
            return ni.isConnectedOrConnecting();
        }
    }

    public static Drawable loadImageFromWeb(String url) {
        Drawable d = null;
        InputStream is = null;
        try {
            URL address = new URL(url);
            is = (InputStream) address.getContent();
            d = Drawable.createFromStream(is, null);
        } catch (Exception e) {
            // Any failure while fetching or decoding is printed and leaves d null, which is what
            // gets returned.
            e.printStackTrace();
        } finally {
            Utils.close(is);
        }
        return d;
    }

    public static boolean checkURLexistence(String URLName){
        try {
            HttpURLConnection con =
                    (HttpURLConnection) new URL(URLName).openConnection();
            // Only this connection stops at redirects, so a redirect counts as not found.
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod("HEAD");
            // Only status 200 counts; statuses such as 404, and any exception, give false.
            return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getOurAppsLink(Context context, Market market, String fileName) {
        return "http://promo.example/" + getLinkPath(context, market) + fileName;
    }

    private static String getLinkPath(Context context, Market market) {
        String prefix = "android";
        if (market == Market.AMAZON) {
            prefix = "amazon";
        } else if(market == Market.SAMSUNG_STORE) {
            prefix = "samsung";
        } else if(market == Market.CHINA) {
            prefix = "china";
        }
        return prefix + "/" + ("ru".equals(LocaleUtils.getLang(context)) ? "ru" : "en") + "/";
    }
}
