package com.meldaro.library.common.utils;

import android.content.Context;

public class LocaleUtils {

    /**
     * The language code of the app's current configuration, for example "ru" or "en".
     */
    public static String getLang(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
