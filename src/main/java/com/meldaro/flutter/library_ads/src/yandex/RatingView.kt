/*
 * An Android RatingBar, built with default style 0, that also serves as a Yandex native-ads
 * Rating.
 */
package com.meldaro.flutter.library_ads.src.yandex

import android.content.Context
import android.util.AttributeSet
import android.widget.RatingBar
import com.yandex.mobile.ads.nativeads.Rating

class RatingView(context: Context, attrs: AttributeSet?) : RatingBar(context, attrs, 0), Rating
