/*
 * Declares the contract for a key-value preference store. It has typed getters that return a
 * caller-given default, Flow variants for reading a key, a setter taking any value, and removal by
 * exact key or by key prefix.
 */
package com.welvavex.data

import kotlinx.coroutines.flow.Flow

interface PrefUtilsInterface {

    fun findByKey(key: String): String?

    fun findByKeyFlow(key: String): Flow<String>

    fun getFloatPref(key: String, defaultValue: Float = 0f): Float

    fun getIntPref(key: String, defaultValue: Int = 0): Int

    fun getLongPref(key: String, defaultValue: Long = 0): Long

    /**
     * The default for this list getter is passed as a String, not as a list.
     */
    fun getLongListPref(key: String, defaultValue: String = ""): List<Long>

    fun getDoublePref(key: String, defaultValue: Double = 0.0): Double

    fun getStringPref(key: String, defaultValue: String = ""): String

    fun getStringPrefFlow(key: String, defaultValue: String = ""): Flow<String>

    fun getBooleanPref(key: String, defaultValue: Boolean = false): Boolean

    fun setPref(key: String, value: Any)

    fun removePref(key: String)

    fun removePrefWithPrefix(prefix: String)

    fun savePref(key: String, value: String)
}
