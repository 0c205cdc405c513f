/*
 * Stores, reads and deletes named preference values kept per module id in the config database,
 * which is resolved from the session scope on first use. Writes build a User_Preference row and
 * pass it to the update query. Reads return either a one-off list or a Flow that emits a fresh
 * list whenever the query's data changes. A null module id switches lookups and pattern deletes to
 * name-only queries. The module-id reads instead require a non-null id.
 */
package com.welvavex.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.welvavex.config.ConfigDatabase
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import tables.user.User_Preference

class UserPreferenceRepository: UserPreferenceRepositoryInterface, DbClient {
    /**
     * Looked up from the scope named SESSION_SCOPE, so that scope must exist before the first
     * query runs.
     */
    private val configDatabase by Computed {
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>()
    }
    override suspend fun insertOrUpdateUserPreference(
        moduleIdMatch: String, preferenceNameMatch: String, preferenceValue: String?){
        val userPrefData = User_Preference(moduleIdMatch, preferenceNameMatch, preferenceValue)
        configDatabase.user_PreferenceQueries.updatePreference(
            userPrefData
        )
    }

    override suspend fun queryUserPreference(
        moduleIdMatch: String?,
        preferenceNameMatch: String
    ):List<User_Preference> {
        return if(moduleIdMatch != null){
            configDatabase.user_PreferenceQueries.select(moduleIdMatch, preferenceNameMatch).executeAsList()
        }else{
            configDatabase.user_PreferenceQueries.selectByUserIdAndPrefName(preferenceNameMatch).executeAsList()
        }
    }

    override fun getUserPreferenceAsFlow(moduleIdMatch: String?): Flow<List<User_Preference>>{
        // mapToList re-runs the query on Dispatchers.Default for each change notification. The !!
        // makes a null id throw before any query is built.
        return configDatabase.user_PreferenceQueries.selectByModuleId(moduleIdMatch!!).asFlow().mapToList(Dispatchers.Default)
    }

    override fun getUserPreference(moduleIdMatch: String?): List<User_Preference> {
        return configDatabase.user_PreferenceQueries.selectByModuleId(moduleIdMatch!!).executeAsList()
    }

    override suspend fun deleteUserPreference(moduleIdMatch: String?, preferenceNameMatch: String) {
        // A null module id is replaced by "-1", so only rows stored under module "-1" match.
        configDatabase.user_PreferenceQueries.delete(moduleIdMatch ?: "-1", preferenceNameMatch)
    }

    override suspend fun deleteUserPreferenceLike(moduleIdMatch: String?, preferenceNamePrefix: String) {
        if(moduleIdMatch != null){
            configDatabase.user_PreferenceQueries.deleteByModuleAndNameLike(moduleIdMatch, preferenceNamePrefix)
        }else{
            configDatabase.user_PreferenceQueries.deleteByPreferenceNameLike(preferenceNamePrefix)
        }
    }

}


const val PREF_BASEMAP = "PREF_BASEMAP"
const val PREF_LAYER_SELECTION_PREFIX = "PREF_LAYER_SELECTION_PREFIX"
const val PREF_LAYER_SEARCHABLE_PREFIX = "PREF_LAYER_SEARCHABLE_PREFIX"
/**
 * Concatenation gives "PREF_LAYER_SELECTION_PREFIXforms", which begins with the plain selection
 * prefix.
 */
const val PREF_LAYER_SELECTION_PREFIX_FORM = "PREF_LAYER_SELECTION_PREFIX" + "forms"
const val PREF_LAYER_SEARCHABLE_PREFIX_FORM = "PREF_LAYER_SEARCHABLE_PREFIX" + "forms"
const val PREF_HIDE_COPY_DATA_PROMPT_FORM_DEFINITION_IDS =
    "PREF_HIDE_COPY_DATA_PROMPT_FORM_DEFINITION_IDS"
