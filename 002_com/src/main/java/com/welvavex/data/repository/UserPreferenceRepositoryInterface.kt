/*
 * Declares storage for user preference rows matched by module id and preference name, with
 * suspending writes, queries and deletes, plus a Flow and a non-suspending read of a module's
 * rows.
 */
package com.welvavex.data.repository

import kotlinx.coroutines.flow.Flow

import tables.user.User_Preference

@Suppress("unused")
interface UserPreferenceRepositoryInterface {
    /**
     * Inserts default the module id to "-1", while queries and deletes default it to null.
     */
    suspend fun insertOrUpdateUserPreference(moduleIdMatch: String = "-1", preferenceNameMatch: String, preferenceValue: String?)

    suspend fun queryUserPreference(moduleIdMatch: String? = null, preferenceNameMatch: String): List<User_Preference>

    suspend fun deleteUserPreference(moduleIdMatch: String? = null, preferenceNameMatch: String)

    suspend fun deleteUserPreferenceLike(moduleIdMatch: String? = null, preferenceNamePrefix: String)

    fun getUserPreferenceAsFlow(moduleIdMatch: String?): Flow<List<User_Preference>>

    fun getUserPreference(moduleIdMatch: String?): List<User_Preference>
}
