/*
 * Contract for saving, reading and deleting User_Preference rows by module id and preference name;
 * reads come as a suspending query, a Flow or a plain list.
 */
package com.welvavex.data.repository

import kotlinx.coroutines.flow.Flow
import tables.user.User_Preference

interface UserPreferenceRepositoryInterface {

    /**
     * The module id defaults to "-1" here, but to null in the query and delete methods.
     */
    suspend fun insertOrUpdateUserPreference(
        moduleIdMatch: String = "-1",
        preferenceNameMatch: String,
        preferenceValue: String?
    )

    suspend fun queryUserPreference(
        moduleIdMatch: String? = null,
        preferenceNameMatch: String
    ): List<User_Preference>?

    suspend fun deleteUserPreference(
        moduleIdMatch: String? = null,
        preferenceNameMatch: String
    )

    suspend fun deleteUserPreferenceLike(
        moduleIdMatch: String? = null,
        preferenceNamePrefix: String
    )

    fun getUserPreferenceAsFlow(moduleIdMatch: String?): Flow<List<User_Preference>>

    fun getUserPreference(moduleIdMatch: String?): List<User_Preference>
}
