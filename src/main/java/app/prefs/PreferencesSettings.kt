/*
 * Builds one instance of each settings group from the context at construction and exposes them
 * through AppSettings; all of them read the same default shared preferences.
 */
package app.prefs

import android.content.Context

internal class PreferencesSettings(context: Context) : AppSettings {
    override val serverSettings: AppSettings.ServerSettings =
        ServerPreferences(context)

    override val measurementSettings: AppSettings.MeasurementSettings =
        MeasurementPreferences(context)

    override val logSettings: AppSettings.LogSettings =
        LogPreferences(context)
}
