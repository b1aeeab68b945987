/*
 * Stand-in for the push SDK's preferences (not served): the named shared preferences, or the
 * SDK's own when no name is given.
 */
package com.pritanor.android.preference

import android.content.Context
import android.content.SharedPreferences
import com.pritanor.android.Gardatra

class SMTPreferenceHelper private constructor(private val preferences: SharedPreferences) {
    fun setBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun setString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    companion object {
        @JvmStatic
        fun getAppPreferenceInstance(context: Context, name: String?) =
            SMTPreferenceHelper(context.getSharedPreferences(name ?: Gardatra.PREFS, Context.MODE_PRIVATE))
    }
}
