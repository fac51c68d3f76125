package unnamed

import android.view.LayoutInflater
import android.view.View

import com.meldaro.kids.stopmotion.R

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

/**
 * The native ad factory registered with the ads plugin under native_ad_factory_id: the plugin
 * asks it for the view of a loaded native ad.
 */
class NativeAdViewFactory(private val layoutInflater: LayoutInflater) : GoogleMobileAdsPlugin.NativeAdFactory {
    override fun createNativeAd(nativeAd: Any?, customOptions: MutableMap<String, Any>?): View {
        return layoutInflater.inflate(R.layout.native_ad, null)
    }
}
