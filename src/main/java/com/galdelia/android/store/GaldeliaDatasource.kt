package com.galdelia.android.store

import android.content.Context
import android.content.SharedPreferences

/**
 * Galdelia SDK storage: the user profile JSON kept in the SDK's own SharedPreferences file.
 */
class GaldeliaDatasource(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getUserProfileData(): String? = preferences.getString(KEY_USER_PROFILE_DATA, null)

    fun setUserProfileData(json: String) {
        preferences.edit().putString(KEY_USER_PROFILE_DATA, json).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "galdelia_sdk"
        private const val KEY_USER_PROFILE_DATA = "user_profile_data"
    }
}
