/*
 * Stores measurement naming and report fields in default shared preferences, one key per property.
 * Each getter reads its key with a fallback and each setter writes straight back, so this object
 * caches nothing. Identifier fields fall back to "default" and free-text fields to an empty
 * string. The history list goes through the PreferencesBase JSON helpers and is trimmed to
 * MEAS_HISTORY_LIMIT on write.
 */
package app.prefs

import android.content.Context
import android.text.TextUtils

internal class MeasurementPreferences(context: Context) : PreferencesBase(context),
    AppSettings.MeasurementSettings {
    /**
     * These strings are the stored key names, so renaming one orphans any value already saved
     * under the old name.
     */
    private val namePrefixKey = "KeyNamePrefix"
    private val nameNumberEnableKey = "KeyNameNumberEnable"
    private val nameNumberKey = "KeyNameNumber"
    private val nameDateEnableKey = "KeyNameDateEnable"
    private val jobIdKey = "KeyJobID"
    private val cableIdKey = "KeyCableID"
    private val fiberIdKey = "KeyFiberID"
    private val testIdKey = "KeyTestID"
    private val companyKey = "KeyCompany"
    private val customerKey = "KeyCustomer"
    private val operatorAKey = "KeyOperatorA"
    private val operatorBKey = "KeyOperatorB"
    private val commentsKey = "KeyComments"
    private val locationAKey = "KeyLocationA"
    private val locationBKey = "KeyLocationB"
    private val directionABKey = "KeyDirectionAB"
    private val connectorIdKey = "KeyConnectorId"
    private val measHistoryKey = "KeyMeasHistory"
    private val measPathKey = "KeyMeasPath"

    /**
     * Reads "default" when the key was never written; the elvis only covers a stored null.
     */
    override var namePrefix: String
        get() = preferences.getString(namePrefixKey, "default") ?: ""
        set(value) {
            // apply commits to disk asynchronously, but the next get in this process already sees
            // the new value.
            preferences.edit().putString(namePrefixKey, value).apply()
        }

    /**
     * Reads 0 until first written, and the value is stored as given with no range check.
     */
    override var nameNumber: Int
        get() = preferences.getInt(nameNumberKey, 0)
        set(value) {
            preferences.edit().putInt(nameNumberKey, value).apply()
        }
    /**
     * Name numbering and the name date both default to enabled.
     */
    override var isNameNumberEnable: Boolean
        get() = preferences.getBoolean(nameNumberEnableKey, true)
        set(value) {
            preferences.edit().putBoolean(nameNumberEnableKey, value).apply()
        }

    override var isNameDateEnable: Boolean
        get() = preferences.getBoolean(nameDateEnableKey, true)
        set(value) {
            preferences.edit().putBoolean(nameDateEnableKey, value).apply()
        }

    /**
     * The job, cable, fiber and test identifiers share the "default" fallback, unlike the
     * free-text fields below, which fall back to an empty string.
     */
    override var jobId: String
        get() = preferences.getString(jobIdKey, "default") ?: ""
        set(value) {
            preferences.edit().putString(jobIdKey, value).apply()
        }

    override var cableId: String
        get() = preferences.getString(cableIdKey, "default") ?: ""
        set(value) {
            preferences.edit().putString(cableIdKey, value).apply()
        }

    override var fiberId: String
        get() = preferences.getString(fiberIdKey, "default") ?: ""
        set(value) {
            preferences.edit().putString(fiberIdKey, value).apply()
        }

    override var testId: String
        get() = preferences.getString(testIdKey, "default") ?: ""
        set(value) {
            preferences.edit().putString(testIdKey, value).apply()
        }

    override var company: String
        get() = preferences.getString(companyKey, "") ?: ""
        set(value) {
            preferences.edit().putString(companyKey, value).apply()
        }

    override var customer: String
        get() = preferences.getString(customerKey, "") ?: ""
        set(value) {
            preferences.edit().putString(customerKey, value).apply()
        }

    override var operatorA: String
        get() = preferences.getString(operatorAKey, "") ?: ""
        set(value) {
            preferences.edit().putString(operatorAKey, value).apply()
        }

    override var operatorB: String
        get() = preferences.getString(operatorBKey, "") ?: ""
        set(value) {
            preferences.edit().putString(operatorBKey, value).apply()
        }

    override var comments: String
        get() = preferences.getString(commentsKey, "") ?: ""
        set(value) {
            preferences.edit().putString(commentsKey, value).apply()
        }

    override var locationA: String
        get() = preferences.getString(locationAKey, "") ?: ""
        set(value) {
            preferences.edit().putString(locationAKey, value).apply()
        }

    override var locationB: String
        get() = preferences.getString(locationBKey, "") ?: ""
        set(value) {
            preferences.edit().putString(locationBKey, value).apply()
        }

    /**
     * Defaults to true until first written.
     */
    override var isDirectionAB: Boolean
        get() = preferences.getBoolean(directionABKey, true)
        set(value) {
            preferences.edit().putBoolean(directionABKey, value).apply()
        }

    override var connectorId: String
        get() = preferences.getString(connectorIdKey, "") ?: ""
        set(value) {
            preferences.edit().putString(connectorIdKey, value).apply()
        }

    /**
     * The getter decodes a new list on every read, so changes to the returned list persist only
     * after it is assigned back.
     */
    override var measHistory: MutableList<String>
        get() = getStringList(measHistoryKey)
        set(value) {
            // Trims in place from the front and keeps the last MEAS_HISTORY_LIMIT entries. With 55
            // items, subList(0, 5) is cleared, leaving 50; at exactly 50 the range is empty and
            // nothing is removed. The caller's list is modified too.
            if (value.size >= MEAS_HISTORY_LIMIT) {
                value.subList(0, value.size - MEAS_HISTORY_LIMIT).clear()
            }
            putStringList(measHistoryKey, value)
        }

    override var measPath: String
        get() = preferences.getString(measPathKey, "") ?: ""
        set(value) {
            // Empty input is written as an empty string, and any other value is stored unchanged.
            val valueCopy = if (TextUtils.isEmpty(value)) {
                ""
            } else {
                value
            }

            preferences.edit().putString(measPathKey, valueCopy).apply()
        }
}
