package com.meldaro.flutter.library_ads.src.yandex

import android.content.Context
import android.util.AttributeSet
import com.yandex.mobile.ads.nativeads.Rating
import unnamed.zp

/**
 * Implementing Rating lets this view be passed wherever the ads library expects a Rating.
 */
class RatingView(context: Context, attrs: AttributeSet?) : zp(context, attrs, 0), Rating
