package com.meldaro.flutter

import com.meldaro.flutter.library_ads.src.yandex.RatingView
import com.yandex.mobile.ads.nativeads.Rating
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RatingViewTest {
    @Test fun ratingViewFromXmlAttributesIsAYandexRating() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.numStars, "5").build()
        val rating: Rating = RatingView(RuntimeEnvironment.getApplication(), attrs)
        rating.setRating(3.5f)
        assertEquals(3.5f, rating.getRating(), 0f)
    }
}
