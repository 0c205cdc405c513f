package com.welvavex.presenter.map

import com.welvavex.data.repository.UserPreferenceRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemListItem
import com.welvavex.data.repository.map.esri.ApiConfiguration
import com.welvavex.data.repository.map.esri.ArcGISApiInterface
import com.welvavex.data.repository.map.esri.Webmap
import com.welvavex.data.repository.map.esri.WebmapDownloadResult
import com.welvavex.data.repository.util.MapLayerUtils
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import kotlinx.coroutines.flow.Flow
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import tables.apps.Application_WebMapConfig
import tables.map.MapLayer
import tables.map.MapService
import tables.user.User_Preference
import unnamed.tokenStoreForMap

class MapRepository(
    private val userPreferenceRepository: UserPreferenceRepositoryInterface,
    private val credentials: CredentialsServiceInterface,
) : DbClient, KoinComponent {
	/**
	 * Returns true when there is nothing to enable or the webmap was enabled, and false when there
	 * is no token, no portal URL, access is still refused, or any step throws.
	 */
	suspend fun updateWebMapEnabledAfterAuth( webMapId:String?, webMap: Application_WebMapConfig?, dismissWebMapAccessRestrictedDialog:()->Unit):Boolean{
		if (webMapId == null || webMap == null) {
			return true
		}
		// Get clientId from webMapConfig
		val clientId = webMap.clientId
		// Without a clientId there is no record to enable, so the dialog is closed and nothing is
		// downloaded.
		if (clientId.isNullOrEmpty()) {
			dismissWebMapAccessRestrictedDialog()
			return true
		}
		try {
			// Get token store and verify we have a valid access token
			val tokenStore = credentials.tokenStoreForMap()
			val token = tokenStore?.accessToken
			if (token.isNullOrEmpty()) {
				warn("MAPS: No access token available after authentication")
				return false
			}
			// Initialize ArcGIS API with WebMap URL from configuration
			val portalURL = webMap.portalurl ?: return false
			// Both "portal" and "portal/" become "portal/sharing/rest/content/items/", so no slash
			// is ever doubled or missing.
			val url = if(portalURL.endsWith("/"))portalURL + "sharing/rest/content/items/"
			else "$portalURL/sharing/rest/content/items/"
			val config = ApiConfiguration(url)
			// The ArcGIS API is resolved through Koin with this portal's configuration as its
			// parameter.
			val api: ArcGISApiInterface = get { parametersOf(config) }

			// Try downloading webmap spec again with new token
			val response = api.webmap.getWebmapData(webMapId, token)
			val result = getWebmapDownloadResult(response, webMapId)

			var webMapSpecification: Webmap? = null
			when (result) {
				is WebmapDownloadResult.Success -> {
					webMapSpecification = result.webmap
				}
				is WebmapDownloadResult.ItemNotFoundError,
				is WebmapDownloadResult.InsufficientPermissionsError -> {
					// WebMap is known and valid but still not accessible with this token.
					warn("MAPS: WebMap $webMapId still inaccessible after authentication")
					return false
				}
				else -> {
					// Other download errors still enable the webmap, without layers
				}
			}
			//update enabled
			updateWebMapEnabled(clientId, true)
			dismissWebMapAccessRestrictedDialog()
			info("MAPS: WebMap $webMapId enabled after successful authentication")

			//get layers from response
			val mapLayerService = mutableMapOf<String, MapService>()
			val mapLayers = mutableListOf<MapLayer>()
			// The specification is set only on Success, so any other error enables the webmap with
			// no layers.
			webMapSpecification?.operationalLayers?.forEach { layer ->
				MapLayerUtils.addLayer(webMapId, mapLayerService, mapLayers, layer)
			}
			//insert layers
			mapLayerService.values.forEach { configDatabase.mapServiceQueries.insertInto(it) }
			mapLayers.forEach{ configDatabase.mapLayerQueries.insertInto(it) }
			return true
		} catch (e: Exception) {
			errorLog("MAPS: Failed to update webMapEnabled after authentication", e)
			return false
		}
	}

    // get REST API web map spec download result
    private fun getWebmapDownloadResult(response: Webmap, webMapId: String): WebmapDownloadResult {
    return try {
        // Not-found is checked before missing permissions, so a response matching both counts as
        // not found.
        when {
            !response.isError() -> {
                WebmapDownloadResult.Success(response)
            }
            response.isItemNotFoundError() -> {
                info("MAPS: WebMap $webMapId - Item not found or inaccessible")
                WebmapDownloadResult.ItemNotFoundError
            }
            response.isInsufficientPermissionsError() -> {
                info("MAPS: WebMap $webMapId - No permission to access this resource")
                WebmapDownloadResult.InsufficientPermissionsError
            }
            else -> {
                val errorDetails = response.error
                val errorMessage = errorDetails?.message
                warn("MAPS: WebMap $webMapId - Error downloading webmap specification: $errorMessage")
                // A code of 0 marks an error response that had no error details.
                WebmapDownloadResult.Error(
                    code = errorDetails?.code ?: 0,
                    messageCode = errorDetails?.messageCode,
                    message = errorMessage ?: "Unknown error"
                )
            }
        }
    } catch (e: Throwable) {
        errorLog("MAPS: Error downloading webmap specification for $webMapId: ${e.message}", e)
        // Any throw during classification becomes a generic Error, so this method never throws.
        WebmapDownloadResult.Error(
            code = 0,
            messageCode = null,
            message = "Exception occurred: ${e.message}"
        )
    }
}

    //Preference
    suspend fun insertOrUpdateUserPreference(moduleId: String,
                                        preferenceName: String, value: Boolean){
        // The Boolean is stored as the text "true" or "false".
        userPreferenceRepository.insertOrUpdateUserPreference(
            moduleId,
            preferenceName,
            value.toString()
        )
    }
    fun getUserPreferenceListAsFlow( moduleId: String):Flow<List<User_Preference>>{
        return userPreferenceRepository.getUserPreferenceAsFlow(moduleId)
    }
    fun getUserPreferenceList( moduleId: String):List<User_Preference>{
        return userPreferenceRepository.getUserPreference(moduleId)
    }

    /**
     * True only when featureInfo has a map layer id and mapLayers holds a non-null, searchable
     * entry for it; every other case gives false.
     */
    fun includeDomainItem(domainItemListItem: DomainItemListItem, mapLayers : MutableMap<String,MapLayerSelectionModel?>? = null):Boolean{
        val featureInfo=domainItemListItem.featureInfo ?: return false
        val mapLayerId = featureInfo.mapLayerSelection?.maplayer?.id
        return if(mapLayers != null && mapLayerId != null){
            mapLayers[mapLayerId]?.isSearchable ?: false
        }else{
            false
        }
    }
}
