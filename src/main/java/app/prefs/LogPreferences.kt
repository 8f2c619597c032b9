/*
 * Persists whether logging is enabled as a single boolean in default shared preferences, reading
 * false until it is first set.
 */
package app.prefs

import android.content.Context

internal class LogPreferences(context: Context) : PreferencesBase(context), AppSettings.LogSettings {
    private val logEnableKey = "KeyLogEnable"

    override var isLogEnable: Boolean
        get() = preferences.getBoolean(logEnableKey, false)
        set(value) {
            preferences.edit().putBoolean(logEnableKey, value).apply()
        }
}
