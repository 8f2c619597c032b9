/*
 * Gives subclasses the default shared preferences plus helpers that serialize string lists with
 * Gson, and defines the cap on measurement history length.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal const val MEAS_HISTORY_LIMIT = 50

open class PreferencesBase(private val context: Context) {

    protected val preferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    // Lists are stored as JSON strings
    protected fun getStringList(key: String): MutableList<String> {
        val json = preferences.getString(key, null)
        // A missing key passes null to Gson, which returns null, so the caller gets an empty list.
        return Gson().fromJson(json, StringListToken().type) ?: arrayListOf()
    }

    protected fun putStringList(key: String, list: MutableList<String>) {
        val json = Gson().toJson(list)
        preferences.edit().putString(key, json).apply()
    }

    class StringListToken : TypeToken<ArrayList<String>>()
}
