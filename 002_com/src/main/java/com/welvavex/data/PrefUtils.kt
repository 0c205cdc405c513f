/*
 * Keeps string key/value preferences in one of two databases. The constructor flag picks the
 * database once for the whole instance: a global database injected by Koin, or a per-session
 * database looked up on each access. Every typed getter reads through findByKey, which returns the
 * stored text or null, then parses that text. The default is used only when no row exists. Every
 * write goes through savePref as plain text, and setPref turns any value into a string first.
 */
package com.welvavex.data

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.welvavex.connect.ConnectDatabase
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.util.parseLongList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.koin.core.component.inject
import tables.GlobalPreference
import tables.Preference

open class PrefUtils (val global: Boolean) : PrefUtilsInterface, DbClient {
    private val globalDatabase: GlobalDatabase by inject()
    // Resolved from the session scope each time it is accessed
    private val connectDatabase: ConnectDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get<ConnectDatabase>() }

    companion object {
        /**
         * MIN_DOWNLOAD_INTERVAL_SECONDS is the minimum download interval of 10 minutes.
         */
        const val MIN_DOWNLOAD_INTERVAL_SECONDS = 10 * 60

        /**
         * MIN_UPLOAD_FREQUENCY_SECONDS is the minimum upload frequency of 5 minutes.
         */
        const val MIN_UPLOAD_FREQUENCY_SECONDS = 5 * 60
    }

    override fun findByKey(key: String): String? {
        return if (global) {
            val globalPreference = DatabaseUtil.safeExecuteAsOneOrNull(globalDatabase.globalPreferenceQueries.findByKey(key)) as GlobalPreference?
            globalPreference?.value_
        } else {
            val preference = DatabaseUtil.safeExecuteAsOneOrNull(connectDatabase.preferenceQueries.findByKey(key)) as Preference?
            preference?.value_
        }
    }

    override fun findByKeyFlow(key: String): Flow<String?> {
        return if (global) {
            // The query flow emits again whenever the table changes. mapToOneOrNull runs the query
            // on the IO dispatcher and yields null when no row matches, so subscribers see the key
            // disappear as null.
            globalDatabase.globalPreferenceQueries.findByKey(key).asFlow().mapToOneOrNull(Dispatchers.IO).map { it?.value_ }
        } else {
            connectDatabase.preferenceQueries.findByKey(key).asFlow().mapToOneOrNull(Dispatchers.IO).map { it?.value_ }
        }
    }

    override fun getFloatPref(key: String,defaultValue: Float): Float {
        // Parsing happens after the null check, so a stored value that is not a number (for
        // example "abc") throws NumberFormatException instead of returning defaultValue.
        return findByKey(key)?.toFloat() ?: defaultValue
    }

    override fun getIntPref(key: String, defaultValue: Int): Int {
        return findByKey(key)?.toInt() ?: defaultValue
    }

    override fun getLongPref(key: String, defaultValue: Long): Long {
        return findByKey(key)?.toLong() ?: defaultValue
    }

    override fun getLongListPref(key: String, defaultValue: String): List<Long> {
        val listStr = getStringPref(key, defaultValue)
        // An empty string, whether stored or passed as the default, is parsed as "0" instead of
        // itself.
        return if (listStr.isEmpty()) {
            "0".parseLongList()
        } else {
            listStr.parseLongList()
        }
    }

    override fun getDoublePref(key: String, defaultValue: Double): Double {
        return findByKey(key)?.toDouble() ?: defaultValue
    }

    override fun getStringPref(key: String, defaultValue: String): String {
        return findByKey(key) ?: defaultValue
    }

    override fun getStringPrefFlow(key: String, defaultValue: String): Flow<String> {
        return findByKeyFlow(key).map { it ?: defaultValue }
    }

    override fun getBooleanPref(key: String, defaultValue: Boolean): Boolean {
        // toBoolean gives true only for "true" in any letter case. Any other stored text, such as
        // "1" or "yes", yields false rather than defaultValue.
        return findByKey(key)?.toBoolean() ?: defaultValue
    }

    override fun getBooleanPrefFlow(key: String, defaultValue: Boolean): Flow<Boolean> {
        return findByKeyFlow(key).map { it?.toBoolean() ?: defaultValue }
    }

    override fun setPref(key: String, value: Any) {
        try {
            // The value is stored in its toString form, so 3.5f becomes "3.5" and getFloatPref can
            // read it back. A failing save is only printed, and callers are not told.
            savePref(key, "$value")
        } catch (ex: Exception) {
            println("unable to save preference $value")
        }
    }

    override fun removePrefWithPrefix(prefix: String) {
        if (global) {
            // Every row is loaded and the prefix test is done in memory, then each match is
            // deleted one query at a time. An empty prefix matches and removes every key.
            val globalPrefs = globalDatabase.globalPreferenceQueries.selectAll().executeAsList()

            globalPrefs.filter {
                it.key.startsWith(prefix)
            }.forEach {
                globalDatabase.globalPreferenceQueries.deleteKey(it.key)
            }
        } else {
            val connectPrefs = connectDatabase.preferenceQueries.selectAll().executeAsList()

            connectPrefs.filter {
                it.key.startsWith(prefix)
            }.forEach {
                connectDatabase.preferenceQueries.deleteKey(it.key)
            }
        }
    }

    override fun removePref(key: String) {
        if (global) {
            globalDatabase.globalPreferenceQueries.deleteKey(key)
        } else {
            connectDatabase.preferenceQueries.deleteKey(key)
        }
    }

    override fun savePref(key: String, value: String) {
        if (global) {
            globalDatabase.globalPreferenceQueries.insertKey(key, value)
        } else {
            connectDatabase.preferenceQueries.insertKey(key, value)
        }
    }
}
