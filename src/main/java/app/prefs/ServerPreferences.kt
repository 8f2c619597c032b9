/*
 * Persists the server address, login, password and local path in default shared preferences under
 * plain key names. The server falls back to a fixed endpoint and the other fields to empty
 * strings.
 */
package app.prefs

import android.content.Context
import android.util.Pair

internal class ServerPreferences(context: Context) : PreferencesBase(context), AppSettings.ServerSettings {
    private val serverKey = "Server"
    private val loginKey = "Login"
    private val passwordKey = "Password"
    private val localPathKey = "LocalPath"

    override var server: String
        get() = preferences.getString(serverKey, "https://api.cloud.example/v1/") ?: "https://api.cloud.example/v1/"
        set(value) {
            preferences.edit().putString(serverKey, value).apply()
        }

    override var credentials: Pair<String, String>
        get() = Pair(
            preferences.getString(loginKey, "") ?: "",
            preferences.getString(passwordKey, "") ?: ""
        )
        set(value) {
            // Login and password are written in two separate edits, each applied on its own rather
            // than in one commit.
            preferences.edit().putString(loginKey, value.first).apply()
            preferences.edit().putString(passwordKey, value.second).apply()
        }

    override var localPath: String
        get() = preferences.getString(localPathKey, "") ?: ""
        set(value) {
            preferences.edit().putString(localPathKey, value).apply()
        }
}
