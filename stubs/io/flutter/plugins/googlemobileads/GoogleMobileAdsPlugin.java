package io.flutter.plugins.googlemobileads;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the google_mobile_ads Flutter plugin (an ad service, not rebuilt): its native ad
 * factories by factory id. No ad ever fills, so no factory is asked for a view.
 */
public class GoogleMobileAdsPlugin {
    public final Map<String, NativeAdFactory> nativeAdFactories = new HashMap<>();

    /** Builds the view of a native ad. */
    public interface NativeAdFactory {
        View createNativeAd(Object nativeAd, Map<String, Object> customOptions);
    }
}
