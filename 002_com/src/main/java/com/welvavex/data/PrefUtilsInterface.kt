/*
 * Declares a string-keyed preference store with typed reads, each taking a default, plus Flow
 * variants for observing a key over time. Writes go through setPref, which accepts any value, or
 * savePref for strings. Entries are removed one key at a time or by a key prefix.
 */
package com.welvavex.data

import kotlinx.coroutines.flow.Flow

interface PrefUtilsInterface {

    fun findByKey(key: String): String?
    fun findByKeyFlow(key: String): Flow<String?>
    fun getFloatPref(key: String, defaultValue: Float = 0F): Float
    fun getIntPref(key: String, defaultValue: Int = 0): Int
    fun getLongPref(key: String, defaultValue: Long = 0): Long
    fun getLongListPref(key: String, defaultValue: String = ""): List<Long>
    fun getDoublePref(key: String, defaultValue: Double = 0.0): Double
    fun getStringPref(key: String, defaultValue: String = ""): String
    fun getStringPrefFlow(key: String, defaultValue: String = ""): Flow<String?>
    fun getBooleanPref(key: String, defaultValue: Boolean = false): Boolean
    fun getBooleanPrefFlow(key: String, defaultValue: Boolean): Flow<Boolean>
    fun setPref(key: String, value: Any)
    fun removePref(key: String)
    fun removePrefWithPrefix(prefix: String)
    fun savePref(key: String, value: String)

}
