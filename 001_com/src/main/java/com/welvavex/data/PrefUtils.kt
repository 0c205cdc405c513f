/*
 * Stores key–value preferences as text rows through SQLDelight queries, using the global database
 * or the session-scoped connect database depending on the global flag set at construction. Every
 * typed getter reads through findByKey and parses the stored text, while setPref turns any value
 * into a string before savePref inserts it. The flow variants watch the same findByKey query and
 * map results on Dispatchers.IO. Instances with global false need the SESSION_SCOPE Koin scope to
 * exist when the connect database is first used.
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

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import tables.GlobalPreference
import tables.Preference

/*
 * Implementation of PrefUtilsInterface backed by either the global database
 * or the session-scoped connect database
 * */
open class PrefUtils(val global: Boolean) : PrefUtilsInterface,
    KoinComponent, DbClient {
    /**
     * Intervals in seconds: 10 * 60 is 600 (ten minutes) and 5 * 60 is 300 (five minutes).
     */
    companion object {
        const val MIN_DOWNLOAD_INTERVAL_SECONDS = 10 * 60
        const val MIN_UPLOAD_FREQUENCY_SECONDS = 5 * 60
    }

    private val globalDatabase: GlobalDatabase by inject()

    // Resolved from the session scope on access
    private val connectDatabase: ConnectDatabase by Computed {
        getKoin().getScope("SESSION_SCOPE").get<ConnectDatabase>()
    }


    /**
     * Returns null when no row matches the key.
     */
    override fun findByKey(key: String): String? {
        return if (global) {
            val preference: GlobalPreference? =
                DatabaseUtil.safeExecuteAsOneOrNull(globalDatabase.globalPreferenceQueries.findByKey(key))
            preference?.value_
        } else {
            val preference: Preference? =
                DatabaseUtil.safeExecuteAsOneOrNull(connectDatabase.preferenceQueries.findByKey(key))
            preference?.value_
        }
    }

    /**
     * Emits the current value and again after each change to the query's table; a missing row
     * emits null.
     */
    override fun findByKeyFlow(key: String): Flow<String?> {
        return if (global)
            globalDatabase
                .globalPreferenceQueries
                .findByKey(key)
                .asFlow()
                .mapToOneOrNull(Dispatchers.IO)
                .map { it?.value_ }
        else
            connectDatabase
                .preferenceQueries
                .findByKey(key)
                .asFlow()
                .mapToOneOrNull(Dispatchers.IO)
                .map { it?.value_ }
    }

    override fun getFloatPref(key: String, defaultValue: Float): Float {
        // Stored text that is not numeric makes toFloat throw instead of falling back to the
        // default, and the Int, Long and Double getters behave the same way.
        return findByKey(key)?.toFloat() ?: defaultValue
    }

    override fun getIntPref(key: String, defaultValue: Int): Int {
        return findByKey(key)?.toInt() ?: defaultValue
    }

    override fun getLongPref(key: String, defaultValue: Long): Long {
        return findByKey(key)?.toLong() ?: defaultValue
    }

    override fun getLongListPref(key: String, defaultValue: String): List<Long> {
        val string = getStringPref(key, defaultValue)
        // An empty result, whether stored or from the default, becomes "0" before parsing.
        val listStr = string.ifEmpty { "0" }
        return listStr.parseLongList()
    }

    override fun getDoublePref(key: String, defaultValue: Double): Double {
        return findByKey(key)?.toDouble() ?: defaultValue
    }

    override fun getStringPref(key: String, defaultValue: String): String {
        return findByKey(key) ?: defaultValue
    }

    override fun getStringPrefFlow(key: String, defaultValue: String): Flow<String> {
        // The default is applied to each emission, so deleting the key later makes the flow emit
        // defaultValue.
        return findByKeyFlow(key).map { it ?: defaultValue }
    }

    override fun getBooleanPref(key: String, defaultValue: Boolean): Boolean {
        // toBoolean is true only for "true" in any letter case, so other stored text reads as
        // false, not as the default.
        return findByKey(key)?.toBoolean() ?: defaultValue
    }

    /**
     * Example: setPref("scale", 1.5f) stores "1.5", which getFloatPref parses back; an exception
     * from savePref is printed and not rethrown.
     */
    override fun setPref(key: String, value: Any) {
        try {
            savePref(key, value.toString())
        } catch (e: Exception) {
            println("unable to save preference $value")
        }
    }

    /**
     * Loads every row, filters by prefix in memory, then issues one deleteKey per matching key.
     */
    override fun removePrefWithPrefix(prefix: String) {
        if (global) {
            val prefList = globalDatabase.globalPreferenceQueries
                .selectAll()
                .executeAsList()
            prefList.filter { it.key.startsWith(prefix) }.forEach {
                globalDatabase.globalPreferenceQueries.deleteKey(it.key)
            }
        } else {
            val prefList = connectDatabase.preferenceQueries
                .selectAll()
                .executeAsList()
            prefList.filter { it.key.startsWith(prefix) }.forEach {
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
        if (global)
            globalDatabase.globalPreferenceQueries.insertKey(key, value)
        else
            connectDatabase.preferenceQueries.insertKey(key, value)
    }
}
