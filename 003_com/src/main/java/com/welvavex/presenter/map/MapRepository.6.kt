package com.welvavex.presenter.map

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.repository.UserPreferenceRepositoryInterface
import com.welvavex.data.repository.map.BasemapListItem
import com.welvavex.data.repository.map.MapLayerSelectionDomainModel
import com.welvavex.data.repository.map.MapLayerType
import com.welvavex.data.repository.map.getMapLayerType
import com.welvavex.data.repository.map.getTiledServiceUrl
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import tables.user.User_Preference

class MapRepository : DbClient, KoinComponent {

    private val userPreferenceRepository: UserPreferenceRepositoryInterface = KoinProvider.user_Preference!!
    private val credentials: CredentialsServiceInterface = get()

    val moduleMapLayerSelections: List<MapLayerSelectionDomainModel>

    fun saveLayerPreferences(scope: CoroutineScope, mapLayerSelectionModels: Collection<MapLayerSelectionModel>) {
        scope.launch {
            // Each model gets its own child coroutine, so this launch finishes before the writes
            // do and their order is not fixed.
            mapLayerSelectionModels.forEach { saveLayerPreference(scope, it) }
        }
    }

    private fun saveLayerPreference(scope: CoroutineScope, mapLayerSelectionModel: MapLayerSelectionModel) {
        if (isGisFilterSelected) {
            return // Don't persist user selections while GIS Filter is ACTIVE
        }

        if (mapLayerSelectionModel.isGraphicLayer) {
            return // Current POLICY - don't persist graphic layers
        }

        // Persist layers AND their attributes
        scope.launch {
            // Requires a current application id; if it is null, the non-null assertion throws
            // inside the coroutine. Each layer stores two preferences keyed by prefix plus
            // layerId.
            insertOrUpdateUserPreference(GlobalState.currentApplicationId!!,
                preferenceName = PREF_LAYER_VISIBLE_PREFIX + mapLayerSelectionModel.layerId, value = mapLayerSelectionModel.isVisible)

            insertOrUpdateUserPreference(GlobalState.currentApplicationId!!,
                preferenceName = PREF_LAYER_SEARCHABLE_PREFIX + mapLayerSelectionModel.layerId, value = mapLayerSelectionModel.isSearchable)
        }
    }

    fun getBasemapListItems(
        selectedBaseMapLayerId: String?,
    ): List<BasemapListItem> {
        // A base layer is listed only when its tiled service URL matches some definition's
        // basemapurl. If URLs repeat, the last definition wins.
        val allOnlineBasemapDefinitions = queryAllOnlineBasemapDefinition().associateBy { it.basemapurl }
        val baseLayers = moduleMapLayerSelections.filter {
            it.maplayer?.getMapLayerType() == MapLayerType.Base &&
                    allOnlineBasemapDefinitions[it.maplayer?.getTiledServiceUrl()] != null
        }


        return baseLayers.map {
            // hasServiceDefinition is always true because the filter above already required a
            // matching definition.
            BasemapListItem(
                title = it.maplayer?.gisLayerName ?: "",
                layerId = it.maplayer?.id.toString(),
                hasServiceDefinition = true,
                isSelected = selectedBaseMapLayerId == it.maplayer?.id
            )
        }
    }


    fun getUserPreference(moduleId: String?, preferenceName: String): User_Preference? {
        // A null module id returns null without querying the database.
        if (moduleId == null) {
            return null
        }

        return DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.user_PreferenceQueries.selectByModuleIdAndPrefName(
                moduleId,
                preferenceName
            )
        )
    }
    
    /**
     * Updates the user preference for selected basemap
     */
    suspend fun updateBasemapUserPreference(mapLayerId: String) {
        // Nothing is saved when there is no user id.
        val userId = credentials.getUserId() ?: return
                    
        // Save to module-specific preference
        val currentModuleId = GlobalState.currentApplicationId ?: "-1"
        
        // The basemap is written under the current module, or "-1" when there is none, and always
        // under "-1", so "-1" holds the latest choice from any module.
        userPreferenceRepository.insertOrUpdateUserPreference(
            currentModuleId,
            "PREF_BASEMAP",
            mapLayerId)
                    
        // Also save to -1
        userPreferenceRepository.insertOrUpdateUserPreference(
            "-1",
            "PREF_BASEMAP",
            mapLayerId)
    }
    
    /**
     * Gets basemap user preferences.
     */
    private suspend fun getBasemapUserPreferences(): List<User_Preference>? {
        // Only the current module's entry is read, or "-1" when there is none.
        val userId = credentials.getUserId() ?: return null
        
        // Query the current module
        val userPreferences = userPreferenceRepository.queryUserPreference(
            GlobalState.currentApplicationId ?: "-1",
            "PREF_BASEMAP"
        )
        
        return userPreferences
    }
    
    /**
     * Gets the already selected basemap value
     */
    suspend fun getAlreadySelectedBasemapValue(): String? {
        val basemapPrefs = getBasemapUserPreferences()
        // Returns null when there is no user id or no matching row.
        return basemapPrefs?.firstOrNull()?.preference_value
    }

}
