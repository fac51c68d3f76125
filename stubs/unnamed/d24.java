package unnamed;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the google_mobile_ads Flutter plugin (an ad service, not rebuilt): {@code g} maps
 * factory ids to native ad factories. No ad ever fills, so no factory is asked for a view.
 */
public class d24 {
    public final Map<String, NativeAdFactory> g = new HashMap<>();

    /** Builds the view of a native ad. */
    public interface NativeAdFactory {
        View createNativeAd(Object nativeAd, Map<String, Object> customOptions);
    }
}
