/*
 * Reads and writes string key-value preferences in one of two SQLDelight databases, chosen once by
 * the global constructor flag: true uses the global preference queries, false the connect
 * preference queries. Every typed getter goes through findByKey and parses the stored string,
 * falling back to the default only when no row exists. The flow variants re-emit whenever the
 * query's table changes. Writes go through savePref, which stores strings only.
 */
package com.welvavex.data

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.welvavex.connect.ConnectDatabase
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.parseLongList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.koin.core.component.inject

open class PrefUtils(val global:Boolean) : PrefUtilsInterface, DbClient {
    // Global preferences live in the global database, all others in the connect database
    private val globalDatabase: GlobalDatabase by inject()
    private val connectDatabase: ConnectDatabase by injectDB()

    companion object {
        // 10 * 60 = 600 seconds, the ten-minute floor named for the download interval.
        const val MIN_DOWNLOAD_INTERVAL_SECONDS = 10 * 60
        // 5 * 60 = 300 seconds, the five-minute floor named for upload frequency.
        const val MIN_UPLOAD_FREQUENCY_SECONDS = 5 * 60
    }

    override fun findByKey(key: String) : String? {
            if (global) {
                // A null row maps to a null value through the safe call, which the typed getters
                // turn into their default.
                return DatabaseUtil.safeExecuteAsOneOrNull(globalDatabase.globalPreferenceQueries.findByKey(key))?.value_
            }else{
                return DatabaseUtil.safeExecuteAsOneOrNull(connectDatabase.preferenceQueries.findByKey(key))?.value_
            }
    }

    override fun findByKeyFlow(key: String) : Flow<String?> {
        if (global) {
            // asFlow re-runs the query whenever its table is notified of a change, and
            // mapToOneOrNull on Dispatchers.IO emits null while the key is absent, so collectors
            // see a deletion as null.
            return globalDatabase.globalPreferenceQueries.findByKey(key).asFlow().mapToOneOrNull(Dispatchers.IO).map { it?.value_ }
        }else{
            return connectDatabase.preferenceQueries.findByKey(key).asFlow().mapToOneOrNull(Dispatchers.IO).map { it?.value_ }
        }
    }

    override fun getFloatPref(key: String,defaultValue:Float):Float {
        // A stored value that doesn't parse, such as "abc", throws NumberFormatException instead
        // of returning defaultValue; the Int, Long and Double getters behave the same way.
        return findByKey(key)?.toFloat() ?: defaultValue
    }

    override fun getIntPref(key: String,defaultValue:Int):Int {
        return findByKey(key)?.toInt() ?: defaultValue
    }

    override fun getLongPref(key: String, defaultValue:Long):Long {
        return findByKey(key)?.toLong() ?: defaultValue
    }

    override fun getLongListPref(key: String, defaultValue: String) : List<Long> {
       // An empty string, from a missing key with the empty default or an empty stored value, is
       // replaced by "0" before parsing.
       val listStr = getStringPref(key, defaultValue).ifEmpty { "0" }
       return listStr.parseLongList()
    }

    override fun getDoublePref(key: String,defaultValue:Double):Double {
        return findByKey(key)?.toDouble() ?: defaultValue
    }

    override fun getStringPref(key: String,defaultValue:String):String {
        return findByKey(key) ?: defaultValue
    }

    override fun getStringPrefFlow(key: String,defaultValue:String):Flow<String> {
        return findByKeyFlow(key).map { it ?: defaultValue }
    }

    /* Get the key value in boolean, if exist return the value or default value */
    override fun getBooleanPref(key: String, defaultValue : Boolean) : Boolean {
        // String.toBoolean is true only for "true" in any letter case, so a stored "yes" or "1"
        // yields false, not defaultValue.
        return findByKey(key)?.toBoolean() ?: defaultValue
    }

    override fun getBooleanPrefFlow(key: String, defaultValue : Boolean) : Flow<Boolean?> {
        // Although typed Boolean?, this flow never emits null because a missing key maps to
        // defaultValue.
        return findByKeyFlow(key).map { it?.toBoolean() ?: defaultValue }
    }

    /* Save the key value as the string form of the input value */
    override fun setPref(key: String,value: Any?) {
        try {
            // Any?.toString turns a null value into the string "null", which getStringPref then
            // returns as the value; failures from savePref are logged and dropped, so callers get
            // no error.
            savePref(key, value.toString())
        }catch(e:Exception) {
            errorLog("unable to save preference ${value}", e)
        }

    }
    override fun removePrefWithPrefix(prefix: String){
        if (global) {
            // Loads every row, filters in memory, then deletes matches one at a time; an empty
            // prefix matches every key and so clears the whole table.
            globalDatabase.globalPreferenceQueries.selectAll().executeAsList().filter { it.key.startsWith(prefix) }.forEach {
                globalDatabase.globalPreferenceQueries.deleteKey(it.key)
            }
        }else{
            connectDatabase.preferenceQueries.selectAll().executeAsList().filter { it.key.startsWith(prefix) }.forEach {
                connectDatabase.preferenceQueries.deleteKey(it.key)
            }
        }
    }
    override fun removePref(key: String){
        if (global) {
            globalDatabase.globalPreferenceQueries.deleteKey(key)
        }else{
            connectDatabase.preferenceQueries.deleteKey(key)
        }
    }

    /**
     * Every value is stored as a string and the typed getters parse it back, so setPref(key, 1.5f)
     * later reads through getFloatPref as 1.5.
     */
    override fun savePref(key: String, value: String) {
        if (global) {
            globalDatabase.globalPreferenceQueries.insertKey(key, value)
        }else{
            connectDatabase.preferenceQueries.insertKey(key, value)
        }
    }
}
