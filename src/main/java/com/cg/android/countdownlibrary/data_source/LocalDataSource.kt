/*
 * Persists one boolean, the location privacy switch, in a private SharedPreferences file, through
 * one lazily created instance that holds the application context.
 */
package com.cg.android.countdownlibrary.data_source

import android.content.Context
import android.content.SharedPreferences

class LocalDataSource private constructor(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Reads false until the switch has been set once.
     */
    fun getElnezoLocationPrivacySwitch(): Boolean =
        preferences.getBoolean(ELNEZO_LOCATION_PRIVACY_SWITCH_KEY, false)

    /**
     * apply() writes to disk in the background but updates the in-memory preferences at once, so a
     * following get sees the new value.
     */
    fun setElnezoLocationPrivacySwitch(isOn: Boolean) {
        preferences.edit().putBoolean(ELNEZO_LOCATION_PRIVACY_SWITCH_KEY, isOn).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "countdown_library_preferences"
        private const val ELNEZO_LOCATION_PRIVACY_SWITCH_KEY = "elnezo_location_privacy_switch"
        private var ourInstance: LocalDataSource? = null

        fun getInstance(context: Context): LocalDataSource {
            if (ourInstance == null) {
                ourInstance = LocalDataSource(context.applicationContext)
            }
            return ourInstance ?: throw NullPointerException()
        }
    }
}
