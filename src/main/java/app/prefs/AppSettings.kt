/*
 * Describes the app's persisted settings as three groups (server, measurement and log), each with
 * read-write properties. PreferencesSettings supplies one preference-backed implementation per
 * group. Setting a property stores it, and reading returns the stored value or a default.
 */
package app.prefs

import android.util.Pair

interface AppSettings {
    val serverSettings: ServerSettings

    val measurementSettings: MeasurementSettings

    val logSettings: LogSettings

    interface ServerSettings {
        var server: String

        /**
         * First is the login and second the password, as ServerPreferences stores them.
         */
        var credentials: Pair<String, String>

        var localPath: String
    }

    interface MeasurementSettings {
        var namePrefix: String

        var nameNumber: Int

        var isNameNumberEnable: Boolean

        var isNameDateEnable: Boolean

        var jobId: String

        var cableId: String

        var fiberId: String

        var testId: String

        var company: String

        var customer: String

        var operatorA: String

        var operatorB: String

        var comments: String

        var locationA: String

        var locationB: String

        var isDirectionAB: Boolean

        var connectorId: String

        var measHistory: MutableList<String>

        var measPath: String
    }

    interface LogSettings {
        var isLogEnable: Boolean
    }
}
