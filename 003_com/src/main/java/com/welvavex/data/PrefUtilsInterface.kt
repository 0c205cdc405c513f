/*
 * Declares the preference store's contract: lookups by key as a value or a flow, typed getters
 * with defaults, and calls to save and remove keys.
 */
package com.welvavex.data

import kotlinx.coroutines.flow.Flow

interface PrefUtilsInterface {

    fun findByKey(key: String) : String?

    fun findByKeyFlow(key: String) : Flow<String?>


    /**
     * Defaults declared here apply to implementations, since Kotlin overrides take the base
     * defaults; a missing Float key reads as 0F.
     */
    fun getFloatPref(key: String, defaultValue: Float = 0F): Float


    fun getIntPref(key: String, defaultValue: Int = 0): Int


    fun getLongPref(key: String, defaultValue: Long = 0): Long


    fun getLongListPref(key: String, defaultValue: String = ""): List<Long>


    fun getDoublePref(key: String, defaultValue: Double = 0.0): Double


    fun getStringPref(key: String, defaultValue: String = ""): String


    fun getStringPrefFlow(key: String, defaultValue: String = ""): Flow<String>


    fun getBooleanPref(key: String, defaultValue: Boolean = false): Boolean


    /**
     * Unlike the other getters, this flow has no default value, so callers must always pass one.
     */
    fun getBooleanPrefFlow(key: String, defaultValue: Boolean): Flow<Boolean?>


    fun setPref(key: String, value: Any?)

    fun removePref(key: String)
    fun removePrefWithPrefix(prefix: String)

    fun savePref(key: String, value: String)
}
